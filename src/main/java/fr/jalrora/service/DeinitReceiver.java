/*
 * Turns a received broadcast into a scheduled deinit of the given service, taking the delay from
 * the intent's "delay" extra, or 0 when it is absent.
 */
package fr.jalrora.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DeinitReceiver extends BroadcastReceiver
{
	private final SipService service;
	
	public DeinitReceiver( SipService service )
	{
		this.service = service;
	}
	
	@Override
	public void onReceive( Context context, Intent intent )
	{
		service.scheduleDeinit( intent.getIntExtra( "delay", 0 ) );
	}
}
