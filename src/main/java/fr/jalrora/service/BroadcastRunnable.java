/*
 * Sends a broadcast carrying only the given action each time it runs, so the broadcast can be
 * posted to a Handler or executor for later.
 */
package fr.jalrora.service;

import android.content.Context;
import android.content.Intent;

public class BroadcastRunnable implements Runnable
{
	private final Context context;
	private final String action;
	
	public BroadcastRunnable( Context context, String action )
	{
		this.context = context;
		this.action = action;
	}
	
	@Override
	public void run()
	{
		context.sendBroadcast( new Intent( action ) );
	}
}
