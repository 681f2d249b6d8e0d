/*
 * Implements the receiving side of ISipService by passing each method's arguments unchanged to the
 * static SipCore, so every bound client shares one engine state. It keeps no state and adds no
 * checks of its own; initCore is the one method with extra work, logging a SipException instead of
 * letting it reach the caller.
 */
package fr.jalrora.service.core;

import com.voipswitch.util.Logger;

import fr.jalrora.service.SipServiceStub;

/**
 * The service's binder: every call of the interface is handed on to SipCore.
 */
public class SipServiceBinder extends SipServiceStub
{
	@Override
	public void placeCall( String user, String pass, String domain, int account, String destination, String displayName, boolean isVideoCall, boolean isSessionMgnr )
	{
		// A call placed before SipCore is running is dropped there without an error, so a client
		// that needs the call should check isRunning or getState first.
		SipCore.placeCall( user, pass, domain, account, destination, displayName, isVideoCall, isSessionMgnr );
	}
	
	@Override
	public void setSpeakerOn( boolean on )
	{
		SipCore.setSpeakerOn( on );
	}
	
	@Override
	public int getState()
	{
		return SipCore.getState();
	}
	
	@Override
	public void initCore()
	{
		try
		{
			// A failed init, e.g. with no context set, is only logged; the caller sees the failure
			// because getState still returns 0.
			SipCore.init();
		}
		catch ( SipException ex )
		{
			Logger.exception( ex );
		}
	}
	
	@Override
	public int registerAccount( String accountConfig, boolean primaryAccount )
	{
		// Returns the config's position in SipCore's account list, the same id that getAccountId
		// reports later.
		return SipCore.registerAccount( accountConfig, primaryAccount );
	}
	
	@Override
	public void setCodecEnabled( int codecIndex, boolean enabled )
	{
		SipCore.setCodecEnabled( codecIndex, enabled );
	}
	
	@Override
	public String getCallInfo( int callId )
	{
		// Null for an unknown or ended call id.
		return SipCore.getCallInfo( callId );
	}
	
	@Override
	public void hangUp( int callId )
	{
		SipCore.hangUp( callId );
	}
	
	@Override
	public boolean checkCredentials( String domain, String user, String realm, String pass, String ha1 )
	{
		return SipCore.checkCredentials( domain, user, realm, pass, ha1 );
	}
	
	@Override
	public void setCallHold( int callId, boolean isOnHold )
	{
		SipCore.setCallHold( callId, isOnHold );
	}
	
	@Override
	public void setLogLevel( int level )
	{
		SipCore.setLogLevel( level );
	}
	
	@Override
	public void setCallMute( int callId, boolean mute )
	{
		SipCore.setCallMute( callId, mute );
	}
	
	@Override
	public void acceptCall( int callId )
	{
		SipCore.acceptCall( callId );
	}
	
	@Override
	public void declineCall( int callId )
	{
		SipCore.declineCall( callId );
	}
	
	@Override
	public void setCodecName( int codecIndex, String codecName )
	{
		SipCore.setCodecName( codecIndex, codecName );
	}
	
	@Override
	public void setCodecPriority( int codecIndex, int priority )
	{
		SipCore.setCodecPriority( codecIndex, priority );
	}
	
	@Override
	public void setVideoEnabled( int callId, boolean enabled )
	{
		SipCore.setVideoEnabled( callId, enabled );
	}
	
	@Override
	public boolean isCallActive( int callId )
	{
		return SipCore.isCallActive( callId );
	}
	
	@Override
	public boolean isRunning()
	{
		return SipCore.isRunning();
	}
	
	@Override
	public void setMicMuted( boolean muted )
	{
		SipCore.setMicMuted( muted );
	}
	
	@Override
	public void transferCall( int callId )
	{
		// Transfer, like hangUp and declineCall, only removes the call from SipCore.
		SipCore.transferCall( callId );
	}
	
	@Override
	public void setUserAgent( String ua )
	{
		SipCore.setUserAgent( ua );
	}
	
	@Override
	public void setTransportPorts( String transport, int sipPort, int rtpPort )
	{
		SipCore.setTransportPorts( transport, sipPort, rtpPort );
	}
	
	@Override
	public int getCodecIndex( int payloadType, String clock )
	{
		// -1 when no enabled codec matches both the payload type and the clock.
		return SipCore.getCodecIndex( payloadType, clock );
	}
	
	@Override
	public int getAccountId( String account, boolean isOutproxyDisabled )
	{
		return SipCore.getAccountId( account, isOutproxyDisabled );
	}
	
	@Override
	public void setCodecParams( int codecIndex, String param, int value )
	{
		SipCore.setCodecParams( codecIndex, param, value );
	}
	
	@Override
	public int getRegistrationCode( String account, boolean isOutproxyDisabled )
	{
		// 404, 503 or 200, as SipCore decides from its account list and running state.
		return SipCore.getRegistrationCode( account, isOutproxyDisabled );
	}
}
