/*
 * Simulates a device boot under Robolectric and drives SipService through it. It saves auto-start
 * and account preferences, broadcasts boot completion, and builds the service from the start
 * request that follows. It then binds to the service, prints the broadcasts, state and an account
 * registration result, and destroys the service.
 */
package fr.jalrora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import fr.jalrora.service.ISipService;
import fr.jalrora.service.SipService;
import fr.jalrora.service.SipServiceStub;

/**
 * Starts the app as its Android host would, with Robolectric as that host:
 * mvn -B -q test -Dtest=StartExample
 */
@RunWith( RobolectricTestRunner.class )
public class StartExample
{
	@Test
	public void start() throws Exception
	{
		final Application app = RuntimeEnvironment.getApplication();
		// commit() writes the preferences synchronously, so they are stored before the boot
		// broadcast is handled.
		PreferenceManager.getDefaultSharedPreferences( app ).edit().putBoolean( "autoStart", true ).putString( "user", "alice" ).putString( "domain", "example.org" ).commit();
		app.sendBroadcast( new Intent( Intent.ACTION_BOOT_COMPLETED ) );
		SipServiceTest.idle();
		// This is null if handling the broadcast started no service.
		final Intent request = shadowOf( app ).getNextStartedService();
		// Flags 0 and start id 1 stand for a first, plain start.
		final ServiceController<SipService> controller = Robolectric.buildService( SipService.class, request ).create().startCommand( 0, 1 );
		SipServiceTest.idle();
		for ( Intent broadcast : shadowOf( app ).getBroadcastIntents() )
			System.out.println( "broadcast: " + broadcast.getAction() );
		// Binds with the same intent that started the service.
		final ISipService sip = SipServiceStub.asInterface( controller.get().onBind( request ) );
		System.out.println( "state: " + sip.getState() + ", running: " + sip.isRunning() );
		System.out.println( "account id: " + sip.registerAccount( "sip:alice@example.org", true ) + ", registration: " + sip.getRegistrationCode( "sip:alice@example.org", false ) );
		controller.destroy();
	}
}
