/*
 * Android service that owns the SIP core lifecycle on its own HandlerThread, which handles
 * messages 1, 2 and 3 for INIT, DEINIT and FINISH. Every start command schedules INIT. The
 * scheduling methods keep at most one DEINIT queued, defer an INIT that arrives while DEINIT is
 * pending, and drop FINISH when INIT wins. init acquires Wi-Fi locks, registers the deinit
 * receiver, initializes and starts SipCore, then starts audio and posts a state broadcast. deinit
 * undoes this and replays any deferred INIT. The Wi-Fi locks are static, so they are shared by
 * every instance of the service.
 */
package fr.jalrora.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import com.voipswitch.media.audio.AudioSession;
import com.voipswitch.util.Logger;

import fr.jalrora.VippieApplication;
import fr.jalrora.service.core.SipCore;
import fr.jalrora.service.core.SipException;
import fr.jalrora.service.core.SipServiceBinder;

/**
 * Service for SIP support in the whole application.
 * If the service is killed, it'll be restarted (with START_STICKY semantics).
 */
public class SipService extends Service
{
	/**
	 * A single binder instance is returned to every client that binds.
	 */
	private final SipServiceBinder binder = new SipServiceBinder();
	
	/**
	 * Set when INIT is requested while DEINIT is still queued. deinit consumes it, and
	 * scheduleDeinit clears it.
	 */
	private boolean initPending;
	private AudioSession audioSession;
	private SipServiceHandler handler;
	private BroadcastReceiver deinitReceiver;
	
	/**
	 * Created only when null, in onCreate, and set back to null in onDestroy after the thread
	 * quits.
	 */
	private HandlerThread handlerThread = null;
	
	/**
	 * Static, so a lock survives a service instance being recreated. Null means this code holds no
	 * lock of that mode.
	 */
	private static WifiManager.WifiLock wifiLock;
	private static WifiManager.WifiLock highPerfWifiLock;
	
	
	/**
	 * Builds the broadcast that the deinit receiver listens for, carrying the requested delay as
	 * the int extra "delay".
	 */
	public static Intent createDeinitIntent( int delay )
	{
		Intent intent = new Intent( "fr.jalrora.service.SERVICE_DEINIT" );
		intent.putExtra( "delay", delay );
		return intent;
	}
	
	/**
	 * Idempotent while a receiver is registered. If registration fails, the field is reset to null
	 * so the next init tries again.
	 */
	private void registerDeinitReceiver()
	{
		if ( deinitReceiver == null )
		{
			try
			{
				final IntentFilter filter = new IntentFilter();
				filter.addAction( "fr.jalrora.service.SERVICE_DEINIT" );
				deinitReceiver = new DeinitReceiver( this );
				registerReceiver( deinitReceiver, filter );
			}
			catch ( Exception ex )
			{
				Logger.error( "SipService error while registering receiver" );
				deinitReceiver = null;
			}
		}
	}


	private void unregisterDeinitReceiver()
	{
		if ( deinitReceiver != null )
		{
			try
			{
				unregisterReceiver( deinitReceiver );
			}
			catch ( Exception ex )
			{
				Logger.error( "SipService error while unregistering receiver" );
			}
			// Cleared even when unregistering threw, so the next register call always creates a
			// fresh receiver.
			deinitReceiver = null;
		}
	}
	
	
	/**
	 * Synchronized with the scheduling methods, so no INIT, DEINIT or FINISH can be queued while
	 * the handler is being replaced.
	 */
	@Override
	public synchronized void onCreate()
	{
		Logger.info( "SipService: onCreate pid: " + Process.myPid() );
		super.onCreate();
		installCrashHandler();
		
		if ( handlerThread == null )
		{
			handlerThread = new HandlerThread( "SipServiceThread", Process.THREAD_PRIORITY_DEFAULT );
			handlerThread.start();
		}
		
		// Messages are processed on the background looper, not the main thread.
		handler = new SipServiceHandler( this, handlerThread.getLooper() );
	}
	
	
	// handler messages: 1 = INIT, 2 = DEINIT, 3 = FINISH
	private synchronized void scheduleInit()
	{
		// A new INIT cancels queued FINISH requests, so the service is not finished right after
		// being started again.
		if ( handler.hasMessages( 3 ) )
		{
			Logger.debug( "SipService removed FINISH requests" );
			handler.removeMessages( 3 );
		}
		// If DEINIT is queued, INIT is deferred rather than sent. For example, a DEINIT delayed by
		// 5000 ms followed by a start command still runs DEINIT first, and deinit then schedules
		// the INIT.
		if ( handler.hasMessages( 2 ) )
		{
			initPending = true;
			Logger.debug( "SipService INIT will be scheduled after pending DEINIT will be finished" );
		}
		else
			handler.sendEmptyMessage( 1 );
	}
	

	/**
	 * Clearing initPending drops any INIT that was deferred earlier. Only one DEINIT is queued at
	 * a time, so a second call while one is pending keeps the first call's delay.
	 */
	final synchronized void scheduleDeinit( int delay )
	{
		Logger.debug( "SipService scheduling DEINIT - delay:" + delay );
		initPending = false;
		if ( !handler.hasMessages( 2 ) )
		{
			handler.sendEmptyMessageDelayed( 2, delay );
			Logger.debug( "SipService scheduled DEINIT" );
		}
		else
			Logger.error( "SipService DEINIT already scheduled" );
	}
	
	
	/**
	 * FINISH yields to a queued INIT, and scheduleInit removes a queued FINISH, so INIT wins in
	 * either order.
	 */
	final synchronized void scheduleFinish()
	{
		Logger.debug( "SipService scheduling FINISH" );
		if ( !handler.hasMessages( 1 ) )
		{
			handler.sendEmptyMessage( 3 );
			Logger.debug( "SipService scheduled finish" );
		}
		else
			Logger.debug( "SipService FINISH not scheduled because of pending INIT" );
	}
	
	
	/**
	 * Wraps whatever default handler was installed before. Each onCreate wraps the current one
	 * again.
	 */
	private void installCrashHandler()
	{
		final Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler( new CrashLogHandler( this, originalHandler ) );
	}
	
	
	private boolean isInited()
	{
		return SipCore.isInited();
	}
	

	@Override
	public void onDestroy()
	{
		Logger.verbose( "SipService: onDestroy" );
		// deinit runs synchronously on the calling thread before the looper quits; quitting
		// discards any messages still queued.
		deinit();
		handlerThread.quit();
		handlerThread = null;
		super.onDestroy();
		Logger.verbose( "SipService: onDestroy finished" );
	}
	

	@Override
	public IBinder onBind( Intent intent )
	{
		Logger.verbose( "SipService: onBind: " + intent );
		return binder;
	}
	
	
	@Override
	public boolean onUnbind( Intent intent )
	{
		Logger.verbose( "SipService: onUnbind: " + intent );
		return super.onUnbind( intent );
	}
	

	/**
	 * Runs for every start, including a sticky restart, which may deliver a null intent; the
	 * intent itself is never read.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		Logger.verbose( "SipService: onStartCommand: " + intent );
		scheduleInit();
		return Service.START_STICKY;
	}
	

	final void deinit()
	{
		try
		{
			// Wi-Fi locks and the deinit receiver are released even when the core was never inited,
			// as a failed init leaves them held. All exceptions here are logged and not rethrown.
			releaseWifiLocks();
			unregisterDeinitReceiver();
			Logger.debug( "SipService deiniting..." );
			if ( isInited() )
			{
				release();
				Logger.debug( "SipService deinited" );
			}
			else
				Logger.warn( "SipService deinit skipped - service not inited" );
			
			// A deferred INIT is replayed here. The flag is cleared first, because scheduleInit
			// sets it again if another DEINIT is already queued.
			if ( initPending )
			{
				Logger.debug( "SipService scheduling waiting INIT" );
				initPending = false;
				scheduleInit();
			}
		}
		catch ( Exception ex )
		{
			Logger.error( "SipService: Error while deiniting:" + ex );
		}
	}
	

	final void init()
	{
		// The context is handed to SipCore on every call, even when the core is already
		// initialized.
		SipCore.setContext( this );
		
		try
		{
			if ( !isInited() )
			{
				Logger.verbose( "SipService: Initializing..." );

				// Locks and the receiver are taken before SipCore.init. If a SipException is
				// thrown later, they stay held until deinit.
				acquireWifiLocks();
				
				registerDeinitReceiver();
				SipCore.init();
				
				// Contacts are initialized before the core is started.
				VippieApplication.initContacts();
				SipCore.start( getApplicationContext() );
				
				startAudio();
				
				Logger.info( "SipService: Initialized" );
				// Reached only after every step succeeded. A failed init sends no state broadcast.
				broadcastState( "fr.jalrora.SERVICE_INITED" );
			}
			else
			{
				Logger.warn( "SipService: Already inited" );
				broadcastState( "fr.jalrora.SERVICE_ALREADY_INITED" );
			}
		}
		catch ( SipException ex )
		{
			Logger.exception( ex );
		}
		
		Logger.verbose( "SipService: Initializing - finished" );
	}


	/**
	 * The audio session is created lazily once and then reused across later inits.
	 */
	private void startAudio()
	{
		if ( audioSession == null )
			audioSession = new AudioSession( this );
		audioSession.start();
	}
	
	
	/**
	 * Posted to the handler thread, so the broadcast runs after the currently handled message
	 * completes.
	 */
	private void broadcastState( String action )
	{
		handler.post( new BroadcastRunnable( this, action ) );
	}
	
	
	private void release()
	{
		Logger.verbose( "SipService: Releasing..." );
		// Audio is stopped before the core is released. A SipException from the release is logged,
		// not rethrown.
		stopAudio();
		try
		{
			SipCore.release();
		}
		catch ( SipException ex )
		{
			Logger.exception( ex );
		}
		Logger.verbose( "SipService: Releasing - finished" );
	}


	private void stopAudio()
	{
		if ( audioSession != null )
			audioSession.stop();
	}
	
	
	/**
	 * Each lock mode is handled independently, so a failure with one does not prevent acquiring
	 * the other. A failed lock's field is nulled so the next init retries it.
	 */
	private synchronized void acquireWifiLocks()
	{
		WifiManager wifiManager = (WifiManager) getSystemService( Context.WIFI_SERVICE );
		if ( SipService.wifiLock == null )
		{
			try
			{
				Logger.debug( "SipService acquiring WIFI_MODE_FULL wifi lock..." );
				SipService.wifiLock = wifiManager.createWifiLock( WifiManager.WIFI_MODE_FULL, VippieApplication.class.getSimpleName() );
				if ( !SipService.wifiLock.isHeld() )
				{
					SipService.wifiLock.acquire();
					Logger.debug( "SipService WIFI_MODE_FULL wifi lock acquired" );
				}
			}
			catch ( Exception ex )
			{
				Logger.error( "SipService Error acquiring WIFI_MODE_FULL wifi lock: " + ex );
				SipService.wifiLock = null;
			}
		}
		if ( SipService.highPerfWifiLock == null )
		{
			try
			{
				Logger.debug( "SipService acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock..." );
				SipService.highPerfWifiLock = wifiManager.createWifiLock( WifiManager.WIFI_MODE_FULL_HIGH_PERF, VippieApplication.class.getSimpleName() );
				if ( !SipService.highPerfWifiLock.isHeld() )
				{
					SipService.highPerfWifiLock.acquire();
					Logger.debug( "SipService WIFI_MODE_FULL_HIGH_PREF wifi lock acquired" );
				}
			}
			catch ( Exception ex )
			{
				Logger.error( "SipService Error acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock: " + ex );
				SipService.highPerfWifiLock = null;
			}
		}
	}
	
	
	/**
	 * A field is nulled only after releasing a held lock. If the lock exists but is not held, the
	 * field is kept, and acquireWifiLocks will not create a new one.
	 */
	private synchronized void releaseWifiLocks()
	{
		if ( SipService.wifiLock != null )
		{
			try
			{
				if ( SipService.wifiLock.isHeld() )
				{
					SipService.wifiLock.release();
					SipService.wifiLock = null;
					Logger.debug( "SipService WIFI_MODE_FULL wifi lock released" );
				}
			}
			catch ( Exception ex )
			{
				Logger.error( "SipService Error releasing WIFI_MODE_FULL wifi lock: " + ex );
			}
		}
		if ( SipService.highPerfWifiLock != null )
		{
			try
			{
				if ( SipService.highPerfWifiLock.isHeld() )
				{
					SipService.highPerfWifiLock.release();
					SipService.highPerfWifiLock = null;
					Logger.debug( "SipService WIFI_MODE_FULL_HIGH_PREF wifi lock released" );
				}
			}
			catch ( Exception ex )
			{
				Logger.error( "SipService Error releasing WIFI_MODE_FULL_HIGH_PREF wifi lock: " + ex );
			}
		}
	}
	
}
