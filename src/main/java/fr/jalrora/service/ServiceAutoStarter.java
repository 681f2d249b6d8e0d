/*
 * Starts SIP registration when any broadcast reaches this receiver, provided auto-start,
 * configuration and registration are all enabled; the intent's action is never checked.
 */
package fr.jalrora.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.voipswitch.util.Logger;

import fr.jalrora.VippieApplication;

public class ServiceAutoStarter extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		Logger.info( "ServiceAutoStarter.onReceive()" );
		
		// All three checks must pass; they are evaluated left to right and stop at the first
		// false.
		if( ( VippieApplication.getInstance().isAutoStartEnabled() ) && ( VippieApplication.isConfigured() ) && ( VippieApplication.isRegistrationEnabled() ) )
		{
			Logger.info( "Register triggered after phone boot" );
			// The boot flag is set before registration starts, so it is already visible when
			// registration begins.
			VippieApplication.setStartedOnBoot( true );
			VippieApplication.startRegistration();
		}
		else
			Logger.info( "ServiceAutoStarter - Service service start skipped" );
	}

}
