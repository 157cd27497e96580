/*
 * Returned by JRecordService.onBind; getService gives a bound client the service itself so it can
 * call its methods.
 */
package com.melsatia.audiorecorder;

import android.os.Binder;

final class LocalBinder extends Binder
{
	protected JRecordService m_recordService;

	public LocalBinder(JRecordService recordService)
	{
		m_recordService = recordService;
	}

	JRecordService getService()
	{
		return m_recordService;
	}
}
