/*
 * Robolectric tests that drive SipService through its lifecycle controller and its binder through
 * SipServiceProxy. They check the effects the service leaves behind: broadcasts sent, started
 * services, Wi-Fi locks held, audio mode, log lines and SipCore's static state. A test either
 * binds, which only creates the service, or starts it, which runs a start command and idles every
 * looper; the @After hook destroys whatever controller the test left behind.
 */
package fr.jalrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import fr.jalrora.service.ISipService;
import fr.jalrora.service.SipService;
import fr.jalrora.service.SipServiceProxy;
import fr.jalrora.service.SipServiceStub;
import fr.jalrora.service.core.SipCore;

@RunWith( RobolectricTestRunner.class )
public class SipServiceTest
{
	/**
	 * The application Robolectric provides; its shadow records the broadcasts sent and the
	 * services started.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<SipService> controller;
	
	/**
	 * Runs every looper until it is idle, twice, so that work handed between the handler thread
	 * and the main looper is done.
	 */
	static void idle()
	{
		for ( int pass = 0; pass < 2; pass++ )
			for ( Looper looper : ShadowLooper.getAllLoopers() )
				shadowOf( looper ).idle();
	}
	
	private static long logged( String text )
	{
		// Counts the log entries whose message contains the text, so expecting 1 also proves the
		// message was logged only once.
		return ShadowLog.getLogs().stream().filter( item -> item.msg.contains( text ) ).count();
	}
	
	private List<String> broadcasts()
	{
		return shadowOf( app ).getBroadcastIntents().stream().map( Intent::getAction ).collect( Collectors.toList() );
	}
	
	private int wifiLocks()
	{
		return shadowOf( (WifiManager) app.getSystemService( Context.WIFI_SERVICE ) ).getActiveLockCount();
	}
	
	private AudioManager audio()
	{
		return (AudioManager) app.getSystemService( Context.AUDIO_SERVICE );
	}
	
	private ISipService bind()
	{
		controller = Robolectric.buildService( SipService.class ).create();
		// Only create runs, not a start command, and the binder from onBind is wrapped in the
		// proxy so every call is marshalled as a client's would be.
		return new SipServiceProxy( controller.get().onBind( new Intent() ) );
	}
	
	private SipService start()
	{
		// Reuses the controller from bind, so a start after bind starts the same service whose
		// binder the test holds.
		if ( controller == null )
			controller = Robolectric.buildService( SipService.class ).create();
		controller.startCommand( 0, 1 );
		idle();
		return controller.get();
	}
	
	@After
	public void destroy()
	{
		if ( controller != null )
			controller.destroy();
	}
	
	@Test
	public void bootStartsTheServiceOnlyWhenAutoStartIsConfigured()
	{
		// Auto start is on and a user is set, but the domain is empty, so isConfigured is false
		// and the first boot broadcast must not start the service.
		final SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences( app ).edit().putBoolean( "autoStart", true ).putString( "user", "alice" );
		settings.putString( "domain", "" ).commit();
		app.sendBroadcast( new Intent( Intent.ACTION_BOOT_COMPLETED ) );
		idle();
		assertNull( shadowOf( app ).getNextStartedService() );
		assertEquals( 1, logged( "start skipped" ) );
		settings.putString( "domain", "example.org" ).commit();
		app.sendBroadcast( new Intent( Intent.ACTION_BOOT_COMPLETED ) );
		idle();
		assertEquals( SipService.class.getName(), shadowOf( app ).getNextStartedService().getComponent().getClassName() );
		assertTrue( VippieApplication.startedOnBoot );
	}
	
	@Test
	public void startInitsTheCoreOnTheHandlerThreadOnce()
	{
		// A one-row fake cursor: moveToNext is true once and every column reads Bob, so
		// initContacts should load exactly one name.
		shadowOf( app.getContentResolver() ).setCursor( ContactsContract.Contacts.CONTENT_URI, new BaseCursor()
		{
			private int row = -1;
			
			@Override
			public boolean moveToNext()
			{
				return ++row < 1;
			}
			
			@Override
			public String getString( int column )
			{
				return "Bob";
			}
			
			@Override
			public void close()
			{
			}
		} );
		start();
		assertEquals( 2, wifiLocks() );
		assertEquals( 1, shadowOf( app ).getReceiversForIntent( SipService.createDeinitIntent( 0 ) ).size() );
		assertTrue( SipCore.isInited() && SipCore.isRunning() );
		assertEquals( Arrays.asList( "Bob" ), VippieApplication.contacts );
		assertEquals( AudioManager.MODE_IN_COMMUNICATION, audio().getMode() );
		// A second start finds the core already inited and is expected to broadcast
		// SERVICE_ALREADY_INITED instead of initing again.
		start();
		assertEquals( Arrays.asList( "fr.jalrora.SERVICE_INITED", "fr.jalrora.SERVICE_ALREADY_INITED" ), broadcasts() );
	}
	
	@Test
	public void deinitReleasesAfterItsDelayThenFinishesUnlessAStartCameMeanwhile()
	{
		final SipService service = start();
		// Deinit is scheduled 500 ms ahead, and the start that follows comes before the delay is
		// up.
		app.sendBroadcast( SipService.createDeinitIntent( 500 ) );
		idle();
		start();
		assertEquals( 2, wifiLocks() );
		// Letting the 500 ms pass runs the scheduled deinit; the broadcasts must show INITED,
		// DEINIT and INITED again, and the service must not have stopped itself.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 500 ) );
		idle();
		assertEquals( Arrays.asList( "fr.jalrora.SERVICE_INITED", "fr.jalrora.service.SERVICE_DEINIT", "fr.jalrora.SERVICE_INITED" ), broadcasts() );
		assertFalse( shadowOf( service ).isStoppedBySelf() );
		// A deinit with no delay and no start after it releases the core, drops both Wi-Fi locks,
		// restores normal audio mode and stops the service.
		app.sendBroadcast( SipService.createDeinitIntent( 0 ) );
		idle();
		assertEquals( 0, wifiLocks() );
		assertFalse( SipCore.isInited() );
		assertEquals( AudioManager.MODE_NORMAL, audio().getMode() );
		assertTrue( shadowOf( service ).isStoppedBySelf() );
	}
	
	@Test
	public void destroyDeinitsAndQuitsTheHandlerThread()
	{
		start();
		controller.destroy();
		assertFalse( SipCore.isInited() );
		assertEquals( 0, wifiLocks() );
		// After destroy the handler thread has quit, so a new start command can only lead to one
		// log line about a dead thread.
		controller.get().onStartCommand( null, 0, 2 );
		assertEquals( 1, logged( "dead thread" ) );
		// Cleared so that the @After hook does not destroy the service a second time.
		controller = null;
	}
	
	@Test
	public void uncaughtExceptionIsLoggedToCrashLogAndHandedOn() throws Exception
	{
		final Throwable[] handedOn = new Throwable[1];
		// Set before create, so the handler the service installs during create wraps this lambda
		// and can hand the exception on to it.
		Thread.setDefaultUncaughtExceptionHandler( ( thread, ex ) -> handedOn[0] = ex );
		controller = Robolectric.buildService( SipService.class ).create();
		final RuntimeException crash = new RuntimeException( "boom" );
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException( new Thread( "worker" ), crash );
		assertSame( crash, handedOn[0] );
		final String crashLog = new String( Files.readAllBytes( new File( app.getFilesDir(), "crash.log" ).toPath() ) );
		assertTrue( crashLog.contains( "worker" ) && crashLog.contains( "boom" ) );
	}
	
	@Test
	public void bindingGivesTheServiceBinderAndAnswersTheDescriptor() throws Exception
	{
		final IBinder binder = bind().asBinder();
		// asInterface given the stub's own binder is expected to return that same object rather
		// than a proxy.
		assertSame( binder, SipServiceStub.asInterface( binder ) );
		final Parcel reply = Parcel.obtain();
		binder.transact( IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0 );
		assertEquals( "fr.jalrora.service.ISipService", reply.readString() );
	}
	
	@Test
	public void coreControlInitsStartsAndSetsTheLogLevel() throws Exception
	{
		final ISipService sip = bind();
		sip.initCore();
		// initCore right after bind fails because no context is set yet, so the state stays 0 and
		// the error is logged once.
		assertEquals( 0, sip.getState() );
		assertEquals( 1, logged( "no context set" ) );
		sip.setUserAgent( "Agent/1" );
		sip.setTransportPorts( "TCP", 5070, 4000 );
		start();
		assertEquals( 2, sip.getState() );
		assertTrue( sip.isRunning() );
		// start logs the user agent and ports that were set beforehand, which shows they were
		// stored before the core started.
		assertEquals( 1, logged( "Agent/1 TCP 5070 4000" ) );
		sip.setLogLevel( Log.WARN );
		// onUnbind is called once with the level at WARN and once at VERBOSE, and only one
		// onUnbind line is expected across the two calls.
		controller.get().onUnbind( null );
		sip.setLogLevel( Log.VERBOSE );
		controller.get().onUnbind( null );
		assertEquals( 1, logged( "onUnbind" ) );
	}
	
	@Test
	public void accountsKeepTheirIdsAndCredentialsAreChecked() throws Exception
	{
		final ISipService sip = bind();
		assertEquals( 0, sip.registerAccount( "sip:alice@example.org", true ) );
		assertEquals( 1, sip.registerAccount( "sip:bob@example.org", false ) );
		assertEquals( 0, sip.registerAccount( "sip:alice@example.org", false ) );
		assertEquals( 1, sip.getAccountId( "sip:bob@example.org", false ) );
		assertEquals( -1, sip.getAccountId( "sip:carol@example.org", false ) );
		// Before start a known account answers 503 and an unknown one 404; after start the known
		// one answers 200, whatever the outproxy flag.
		assertEquals( 503, sip.getRegistrationCode( "sip:bob@example.org", false ) );
		assertEquals( 404, sip.getRegistrationCode( "sip:carol@example.org", false ) );
		start();
		assertEquals( 200, sip.getRegistrationCode( "sip:bob@example.org", true ) );
		// The same user and pass match one digest with realm office and another with an empty
		// realm, which falls back to the domain.
		assertTrue( sip.checkCredentials( "example.org", "alice", "office", "secret", "c8a5593eccc46182d007d9c5708945b7" ) );
		assertFalse( sip.checkCredentials( "example.org", "alice", "office", "secret", "54c8e58a95d7e3be6f555b208ea35041" ) );
		assertTrue( sip.checkCredentials( "example.org", "alice", "", "secret", "54c8e58a95d7e3be6f555b208ea35041" ) );
	}
	
	@Test
	public void callsArePlacedOnlyWhileRunningAndEnd() throws Exception
	{
		final ISipService sip = bind();
		// Placed before start, so it is dropped and id 0 stays free for the first of the three
		// calls below.
		sip.placeCall( "alice", "secret", "example.org", 0, "bob", "Bob", true, false );
		assertFalse( sip.isCallActive( 0 ) );
		start();
		sip.placeCall( "alice", "secret", "example.org", 0, "bob", "Bob", true, false );
		sip.placeCall( "alice", "secret", "example.org", 0, "carol@example.net", "Carol", false, true );
		sip.placeCall( "alice", "secret", "example.org", 0, "dave", "Dave", false, false );
		// Bob's destination gets the domain added, while Carol's already has @ and is kept; no
		// codec is enabled, so the codec shows as null.
		assertEquals( "Bob sip:bob@example.org CALLING null video", sip.getCallInfo( 0 ) );
		assertEquals( "Carol carol@example.net CALLING null", sip.getCallInfo( 1 ) );
		sip.acceptCall( 0 );
		sip.setCallHold( 0, true );
		sip.setCallMute( 0, true );
		sip.setVideoEnabled( 0, false );
		assertEquals( "Bob sip:bob@example.org CONFIRMED null hold mute", sip.getCallInfo( 0 ) );
		sip.hangUp( 0 );
		sip.declineCall( 1 );
		sip.transferCall( 2 );
		assertFalse( sip.isCallActive( 0 ) || sip.isCallActive( 1 ) || sip.isCallActive( 2 ) );
		assertNull( sip.getCallInfo( 0 ) );
	}
	
	@Test
	public void codecsAreFoundByPayloadTypeAndClockAndCallsTakeTheBest() throws Exception
	{
		final ISipService sip = bind();
		start();
		final String[] names = { "PCMU/8000", "PCMA/8000", "G722/8000" };
		final int[] payloadTypes = { 0, 8, 9 };
		// Codecs 0 to 2 get priorities 100, 200 and 300, but only 0 and 1 are enabled, so G722 is
		// ignored and PCMA at 200 is the best codec for the call below.
		for ( int index = 0; index < 3; index++ )
		{
			sip.setCodecName( index, names[index] );
			sip.setCodecParams( index, "pt", payloadTypes[index] );
			sip.setCodecPriority( index, 100 * ( index + 1 ) );
			sip.setCodecEnabled( index, index < 2 );
		}
		assertEquals( 1, sip.getCodecIndex( 8, "8000" ) );
		assertEquals( -1, sip.getCodecIndex( 8, "16000" ) );
		// Payload type 9 belongs to the disabled codec, so nothing matches.
		assertEquals( -1, sip.getCodecIndex( 9, "8000" ) );
		sip.placeCall( "alice", "secret", "example.org", 0, "bob", "Bob", false, false );
		assertEquals( "Bob sip:bob@example.org CALLING PCMA/8000", sip.getCallInfo( 0 ) );
	}
	
	@Test
	public void audioRoutingSetsTheSpeakerAndTheMicrophone() throws Exception
	{
		final ISipService sip = bind();
		start();
		sip.setSpeakerOn( true );
		assertTrue( audio().isSpeakerphoneOn() );
		assertFalse( audio().isMicrophoneMute() );
		sip.setMicMuted( true );
		assertTrue( audio().isMicrophoneMute() );
	}
}
