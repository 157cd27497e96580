/*
 * Reads and writes the eight-byte header of a RIFF-style chunk: a four-byte ID, then a four-byte
 * size converted by JDataFormatHelper. read fills the caller's ID array and keeps the size and the
 * offset where the payload starts. The static write methods emit a header and can skip either
 * field, so a header can be patched in place.
 */
package com.melsatia.audiorecorder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class JChunk {
	protected long  m_size;
	protected boolean m_bPad;
	protected long m_dataOffset;

    public static final byte[] RIFF = new byte[] {'R', 'I', 'F', 'F'};
	
	public JChunk()
	{
		m_size = 0;
		m_bPad = false;
		m_dataOffset = 0;
	}
	
	public boolean read(FileInputStream fis, byte[] id)
	{
		try {
			if (fis.read(id) == id.length) {
				byte[] buf = new byte[4]; // in bytes
				if (fis.read(buf) == buf.length) {
					m_size = JDataFormatHelper.buf4ToLong(buf, 0, true);
					// Odd-sized payloads are followed by one pad byte, which getChunkSize adds
					// back.
					m_bPad = m_size % 2 != 0;
					m_dataOffset = fis.getChannel().position();
					return true;
				}
			} 
		} catch (IOException e) {
		}
		return false;
	}

	public static boolean write(FileOutputStream fos, byte[] id, long dataSize)
	{
		try {
			// A null ID skips four bytes and keeps the ID already there; a negative size writes no
			// size field.
			if(id != null)
				fos.write(id);
			else 
				fos.getChannel().position(fos.getChannel().position()+4);
			if(dataSize >= 0)
			{
				byte[] buf = new byte[4]; // in bytes
				JDataFormatHelper.LongToBuf4(dataSize, buf, 0, true);
				fos.write(buf);
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	
	public static boolean write(RandomAccessFile raf, byte[] id, long dataSize)
	{
		try {
			if(id != null)
				raf.write(id);
			else 
				raf.getChannel().position(raf.getChannel().position()+4);
			if(dataSize >= 0)
			{
				byte[] buf = new byte[4]; // in bytes
				JDataFormatHelper.LongToBuf4(dataSize, buf, 0, true);
				raf.write(buf);
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}	
	
	//complete size of the object
	public long getChunkSize()
	{
		// Header plus payload plus pad: a size of 5 gives 8 + 5 + 1 = 14.
		return 8+m_size + (m_bPad ? 1L:0L);
	}
	
	//size of the actual data
	public long getDataSize()
	{
		return m_size;
	}
	
	public long getDataOffset()
	{
		return m_dataOffset;
	}
	
	static boolean compareIDs(byte[] id1, byte[] id2)
	{
		if (id1 == null || id2 == null || id1.length != id2.length) return false;
		boolean flg = true;
		for (int i = 0; i<id1.length; i++){
			if (id1[i] != id2[i]){
				flg=false;  break;}
            }
		return flg;
	}	
}
