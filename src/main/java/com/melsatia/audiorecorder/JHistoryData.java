/*
 * Pairs a recording's path with its cached length in bytes, refreshed from the file system on
 * construction, on setFile and on demand.
 */
package com.melsatia.audiorecorder;

import java.io.File;

public final class JHistoryData {
	
	private String m_file;
	private long m_size;
	
	
	public JHistoryData(String file)
	{
		m_file = file;
		updateFileSize();
	}
	
	public String getFile() {
		return m_file;
	}

	public void setFile(String file) {
		m_file = file;
		updateFileSize();
	}
	
	public long getSize() {
		return m_size;
	}

	public long updateFileSize() {
		File fi = new File(m_file);
		m_size = fi.length();
		return m_size;
	}
}
