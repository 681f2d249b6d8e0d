/*
 * Declares the remote contract of the SIP service: call control, audio and mute switches, codec
 * and transport settings, account registration, and state queries. Every method declares
 * RemoteException because a caller may reach the implementation through a Binder in another
 * process. SipServiceStub maps each incoming transaction code onto one of these methods, so
 * parameter order here must match the order in which that code reads the parcel.
 */
package fr.jalrora.service;

import android.os.IInterface;
import android.os.RemoteException;

public interface ISipService extends IInterface
{
	/**
	 * Over Binder, both booleans travel as ints where any nonzero value means true, and the
	 * strings and int are read in exactly this order.
	 */
	public void placeCall(final String user, final String pass, final String domain, final int account, 
			final String destination, final String displayName, final boolean isVideoCall, final boolean isSessionMgnr) throws RemoteException;
	
	public void setSpeakerOn(final boolean on) throws RemoteException;
	
	public int getState() throws RemoteException;
	
	public void initCore() throws RemoteException;
	
	/**
	 * The returned int is written into the reply after the no-exception header.
	 */
	public int registerAccount(final String accountConfig, final boolean primaryAccount) throws RemoteException;
	
	public void setCodecEnabled(final int codecIndex, final boolean enabled) throws RemoteException;
	
	public String getCallInfo(final int callId) throws RemoteException;
	
	public void hangUp(final int callId) throws RemoteException;
	
	/**
	 * All five strings are read from the parcel in this parameter order.
	 */
	public boolean checkCredentials(final String domain, final String user, final String realm, final String pass, final String ha1) throws RemoteException;
	
	public void setCallHold(final int callId, final boolean isOnHold) throws RemoteException;
	
	public void setLogLevel(final int level) throws RemoteException;
	
	public void setCallMute(final int callId, final boolean mute) throws RemoteException;
	
	public void acceptCall(final int callId) throws RemoteException;
	
	public void declineCall(final int callId) throws RemoteException;
	
	public void setCodecName(final int codecIndex, final String codecName) throws RemoteException;
	
	public void setCodecPriority(final int codecIndex, final int priority) throws RemoteException;
	
	public void setVideoEnabled(final int callId, final boolean enabled) throws RemoteException;
	
	public boolean isCallActive(final int callId) throws RemoteException;
	
	public boolean isRunning() throws RemoteException;
	
	public void setMicMuted(final boolean muted) throws RemoteException;
	
	public void transferCall(final int callId) throws RemoteException;
	
	public void setUserAgent(final String ua) throws RemoteException;
	
	public void setTransportPorts(final String transport, final int sipPort, final int rtpPort) throws RemoteException;
	
	/**
	 * The clock rate arrives as a string, not a number.
	 */
	public int getCodecIndex(final int payloadType, final String clock) throws RemoteException;
	
	public int getAccountId(final String account, final boolean isOutproxyDisabled) throws RemoteException;
	
	public void setCodecParams(final int codecIndex, final String param, int value) throws RemoteException;
	
	/**
	 * The two lookups take the same argument pair and are dispatched under codes 26 and 27.
	 */
	public int getRegistrationCode(final String account, final boolean isOutproxyDisabled) throws RemoteException;

}
