/*
 * Plain stand-in for the native SIP engine, which these machines lack: it keeps the engine's
 * state in this process, computes every answer from what callers set, and sends nothing on
 * the network.
 */
package fr.jalrora.service.core;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import com.voipswitch.util.Logger;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * All state is static, and every public method except setLogLevel and checkCredentials is
 * synchronized on the class, so calls from several threads see one state. init needs setContext
 * first and start needs init, while release empties everything and restarts call ids at 0.
 */
public class SipCore
{
	private static class Codec
	{
		/**
		 * Starts empty rather than null, so getCodecIndex's endsWith works on a codec that got
		 * params or a priority before a name.
		 */
		String name = "";
		int priority;
		boolean enabled;
		final Map<String, Integer> params = new HashMap<String, Integer>();
	}
	
	private static class Call
	{
		String displayName;
		String remote;
		String codec;
		String state = "CALLING";
		boolean video;
		boolean hold;
		boolean mute;
		
		@Override
		public String toString()
		{
			return displayName + " " + remote + " " + state + " " + codec + ( video ? " video" : "" ) + ( hold ? " hold" : "" ) + ( mute ? " mute" : "" );
		}
	}
	
	private static Context context;
	private static boolean inited;
	private static boolean running;
	private static String userAgent;
	private static String transport;
	private static int sipPort;
	private static int rtpPort;
	/**
	 * A TreeMap iterates by ascending index, so getCodecIndex returns the lowest matching index,
	 * and placeCall, which needs a strictly higher priority to switch, keeps the lowest index on a
	 * tie.
	 */
	private static final Map<Integer, Codec> codecs = new TreeMap<Integer, Codec>();
	/**
	 * An account's id is its position in this list; entries are only appended, so ids hold until
	 * release.
	 */
	private static final List<String> accounts = new ArrayList<String>();
	private static final Map<Integer, Call> calls = new HashMap<Integer, Call>();
	private static int nextCallId;
	
	public static synchronized void setContext( Context context )
	{
		SipCore.context = context;
	}
	
	public static synchronized boolean isInited()
	{
		return inited;
	}
	
	public static synchronized void init() throws SipException
	{
		if ( context == null )
			throw new SipException( "SipCore: no context set" );
		inited = true;
	}
	
	public static synchronized void start( Context context ) throws SipException
	{
		checkInited();
		running = true;
		Logger.info( "SipCore started: " + userAgent + " " + transport + " " + sipPort + " " + rtpPort );
	}
	
	public static synchronized void release() throws SipException
	{
		checkInited();
		inited = false;
		running = false;
		// Clearing the context means a later init throws until setContext runs again.
		context = null;
		codecs.clear();
		accounts.clear();
		calls.clear();
		nextCallId = 0;
	}
	
	private static void checkInited() throws SipException
	{
		if ( !inited )
			throw new SipException( "SipCore: not inited" );
	}
	
	public static synchronized int getState()
	{
		return running ? 2 : inited ? 1 : 0;
	}
	
	public static synchronized boolean isRunning()
	{
		return running;
	}
	
	public static void setLogLevel( int level )
	{
		Logger.setLevel( level );
	}
	
	public static synchronized void setUserAgent( String ua )
	{
		userAgent = ua;
	}
	
	public static synchronized void setTransportPorts( String transport, int sipPort, int rtpPort )
	{
		SipCore.transport = transport;
		SipCore.sipPort = sipPort;
		SipCore.rtpPort = rtpPort;
	}
	
	private static AudioManager audioManager()
	{
		return (AudioManager) context.getSystemService( Context.AUDIO_SERVICE );
	}
	
	public static synchronized void setSpeakerOn( boolean on )
	{
		audioManager().setSpeakerphoneOn( on );
	}
	
	public static synchronized void setMicMuted( boolean muted )
	{
		audioManager().setMicrophoneMute( muted );
	}
	
	private static Codec codec( int codecIndex )
	{
		// The first use of an index creates an empty, disabled codec, so the setters can be called
		// in any order.
		if ( !codecs.containsKey( codecIndex ) )
			codecs.put( codecIndex, new Codec() );
		return codecs.get( codecIndex );
	}
	
	public static synchronized void setCodecName( int codecIndex, String codecName )
	{
		codec( codecIndex ).name = codecName;
	}
	
	public static synchronized void setCodecPriority( int codecIndex, int priority )
	{
		codec( codecIndex ).priority = priority;
	}
	
	public static synchronized void setCodecEnabled( int codecIndex, boolean enabled )
	{
		codec( codecIndex ).enabled = enabled;
	}
	
	public static synchronized void setCodecParams( int codecIndex, String param, int value )
	{
		codec( codecIndex ).params.put( param, value );
	}
	
	public static synchronized int getCodecIndex( int payloadType, String clock )
	{
		for ( Map.Entry<Integer, Codec> entry : codecs.entrySet() )
		{
			final Codec codec = entry.getValue();
			// E.g. PCMA/8000 with "pt" 8 matches (8, "8000") but not (8, "16000"); Objects.equals
			// compares the stored Integer with the boxed argument, and a codec without "pt" never
			// matches.
			if ( codec.enabled && Objects.equals( codec.params.get( "pt" ), payloadType ) && codec.name.endsWith( "/" + clock ) )
				return entry.getKey();
		}
		return -1;
	}
	
	public static synchronized int registerAccount( String accountConfig, boolean primaryAccount )
	{
		// A repeated config is not added again and keeps its first id: alice gets 0, bob 1, and
		// alice again 0.
		if ( !accounts.contains( accountConfig ) )
			accounts.add( accountConfig );
		return accounts.indexOf( accountConfig );
	}
	
	public static synchronized int getAccountId( String account, boolean isOutproxyDisabled )
	{
		return accounts.indexOf( account );
	}
	
	public static synchronized int getRegistrationCode( String account, boolean isOutproxyDisabled )
	{
		if ( !accounts.contains( account ) )
			return 404;
		return running ? 200 : 503;
	}
	
	public static synchronized void placeCall( String user, String pass, String domain, int account, String destination, String displayName, boolean isVideoCall, boolean isSessionMgnr )
	{
		// Before start the call is only logged and dropped, and no id is used.
		if ( !running )
		{
			Logger.warn( "SipCore: call to " + destination + " not placed - core not running" );
			return;
		}
		final Call call = new Call();
		call.displayName = displayName;
		call.remote = destination.contains( "@" ) ? destination : "sip:" + destination + "@" + domain;
		call.video = isVideoCall;
		Codec best = null;
		for ( Codec codec : codecs.values() )
			if ( codec.enabled && ( best == null || codec.priority > best.priority ) )
				best = codec;
		call.codec = best == null ? null : best.name;
		// The id is the counter's value before the increment: the first call gets 0 and the next
		// 1, and ids are not reused until release.
		calls.put( nextCallId++, call );
	}
	
	/**
	 * An unknown call id gives a detached call, so that changing it changes nothing.
	 */
	private static Call call( int callId )
	{
		final Call call = calls.get( callId );
		return call == null ? new Call() : call;
	}
	
	public static synchronized void acceptCall( int callId )
	{
		call( callId ).state = "CONFIRMED";
	}
	
	public static synchronized void setCallHold( int callId, boolean isOnHold )
	{
		call( callId ).hold = isOnHold;
	}
	
	public static synchronized void setCallMute( int callId, boolean mute )
	{
		call( callId ).mute = mute;
	}
	
	public static synchronized void setVideoEnabled( int callId, boolean enabled )
	{
		call( callId ).video = enabled;
	}
	
	public static synchronized void hangUp( int callId )
	{
		calls.remove( callId );
	}
	
	public static synchronized void declineCall( int callId )
	{
		calls.remove( callId );
	}
	
	public static synchronized void transferCall( int callId )
	{
		calls.remove( callId );
	}
	
	public static synchronized boolean isCallActive( int callId )
	{
		return calls.containsKey( callId );
	}
	
	public static synchronized String getCallInfo( int callId )
	{
		// Objects.toString returns the given default for a null object, so an unknown id yields
		// null.
		return Objects.toString( calls.get( callId ), null );
	}
	
	/**
	 * True when ha1 is the lowercase hex MD5 of user:realm:pass; an empty realm is the domain.
	 */
	public static boolean checkCredentials( String domain, String user, String realm, String pass, String ha1 )
	{
		// E.g. user alice, realm office and pass secret give alice:office:secret; with an empty
		// realm and domain example.org they give alice:example.org:secret.
		final String credentials = user + ":" + ( TextUtils.isEmpty( realm ) ? domain : realm ) + ":" + pass;
		try
		{
			final byte[] digest = MessageDigest.getInstance( "MD5" ).digest( credentials.getBytes( StandardCharsets.UTF_8 ) );
			// Signum 1 keeps the number non-negative and %032x pads leading zeros, giving exactly
			// 32 lowercase hex digits to compare with ha1.
			return String.format( "%032x", new BigInteger( 1, digest ) ).equals( ha1 );
		}
		catch ( NoSuchAlgorithmException ex )
		{
			// The Java platform is required to provide MD5, so this only rewraps a checked
			// exception.
			throw new IllegalStateException( ex );
		}
	}
}
