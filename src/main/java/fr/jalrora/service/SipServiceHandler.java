/*
 * Calls into SipService on the looper it was built with, so the work runs on that looper's thread;
 * a deinit is always followed at once by scheduleFinish, and unknown codes are ignored.
 */
package fr.jalrora.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs the service's requests on its looper: 1 = INIT, 2 = DEINIT, 3 = FINISH.
 */
public class SipServiceHandler extends Handler
{
	private final SipService service;
	
	public SipServiceHandler( SipService service, Looper looper )
	{
		super( looper );
		this.service = service;
	}
	
	@Override
	public void handleMessage( Message msg )
	{
		switch ( msg.what )
		{
			case 1:
				service.init();
				break;
			case 2:
				service.deinit();
				service.scheduleFinish();
				break;
			case 3:
				service.stopSelf();
				break;
		}
	}
}
