/*
 * Turns each ISipService call into one binder transaction on the wrapped IBinder: obtainData
 * starts a parcel with the interface token, the method writes its arguments, transact sends them
 * under a fixed code, and any result is read back from the reply. The data parcel is recycled
 * inside transact, and the reply by the method that asked for it, either through readInt or with
 * an explicit recycle, so no parcel outlives its call. An exception the other side wrote into the
 * reply is rethrown before any result is read.
 */
package fr.jalrora.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The calling side of ISipService: each call is marshalled in the order that
 * SipServiceStub.onTransact reads it, with booleans as 1 or 0.
 */
public class SipServiceProxy implements ISipService
{
	private final IBinder remote;
	
	public SipServiceProxy( IBinder remote )
	{
		this.remote = remote;
	}
	
	@Override
	public IBinder asBinder()
	{
		return remote;
	}
	
	private Parcel obtainData()
	{
		final Parcel data = Parcel.obtain();
		// Written before any argument; it is the same descriptor that the binder returns for
		// INTERFACE_TRANSACTION.
		data.writeInterfaceToken( "fr.jalrora.service.ISipService" );
		return data;
	}
	
	/**
	 * Recycles the data, and returns the reply past its exception marker for the caller to read
	 * and recycle.
	 */
	private Parcel transact( int code, Parcel data ) throws RemoteException
	{
		final Parcel reply = Parcel.obtain();
		try
		{
			// Flags 0 makes a two-way call, so the reply is filled before transact returns.
			remote.transact( code, data, reply, 0 );
			// Rethrows an exception that the other side wrote into the reply; on success it leaves
			// the read position at the first result value.
			reply.readException();
			return reply;
		}
		catch ( RuntimeException | RemoteException ex )
		{
			// On failure the reply never reaches the caller, so it is recycled here before the
			// exception is rethrown.
			reply.recycle();
			throw ex;
		}
		finally
		{
			// Runs on success and on failure alike, so the calling methods never recycle their
			// data parcel themselves.
			data.recycle();
		}
	}
	
	private int readInt( Parcel reply )
	{
		// Reads the single int result and recycles the reply; the boolean methods treat any
		// non-zero value as true.
		final int result = reply.readInt();
		reply.recycle();
		return result;
	}
	
	@Override
	public void placeCall( String user, String pass, String domain, int account, String destination, String displayName, boolean isVideoCall, boolean isSessionMgnr ) throws RemoteException
	{
		final Parcel data = obtainData();
		data.writeString( user );
		data.writeString( pass );
		data.writeString( domain );
		data.writeInt( account );
		data.writeString( destination );
		data.writeString( displayName );
		data.writeInt( isVideoCall ? 1 : 0 );
		data.writeInt( isSessionMgnr ? 1 : 0 );
		// Code 1; the argument order written here must match the order the receiving side reads,
		// so adding or reordering a parameter means changing both sides.
		transact( 1, data ).recycle();
	}
	
	@Override
	public void setSpeakerOn( boolean on ) throws RemoteException
	{
		final Parcel data = obtainData();
		data.writeInt( on ? 1 : 0 );
		// The codes do not follow the order of the methods here (speaker is 19, getState is 3), so
		// each code must stay exactly as written.
		transact( 19, data ).recycle();
	}
	
	@Override
	public int getState() throws RemoteException
	{
		return readInt( transact( 3, obtainData() ) );
	}
	
	@Override
	public void initCore() throws RemoteException
	{
		transact( 2, obtainData() ).recycle();
	}
	
	@Override
	public int registerAccount( String accountConfig, boolean primaryAccount ) throws RemoteException
	{
		final Parcel data = obtainData();
		data.writeString( accountConfig );
		data.writeInt( primaryAccount ? 1 : 0 );
		// Gives back the account id; with SipServiceBinder on the other side, a config registered
		// twice gets its first id again.
		return readInt( transact( 4, data ) );
	}
	
	@Override
	public void setCodecEnabled( int codecIndex, boolean enabled ) throws RemoteException
	{
		final Parcel data = obtainData();
		data.writeInt( codecIndex );
		data.writeInt( enabled ? 1 : 0 );
		transact( 6, data ).recycle();
	}
	
	@Override
	public String getCallInfo( int callId ) throws RemoteException
	{
		final Parcel data = obtainData();
		data.writeInt( callId );
		// A null string written by the other side reads back as null, which is how an unknown call
		// id shows up here.
		final Parcel reply = transact( 7, data );
		final String result = reply.readString();
		reply.recycle();
		return result;
	}
	
	@Override
	public void hangUp( int callId ) throws RemoteException
	{
		final Parcel data = obtainData();
		data.writeInt( callId );
		transact( 8, data ).recycle();
	}
	
	@Override
	public boolean checkCredentials( String domain, String user, String realm, String pass, String ha1 ) throws RemoteException
	{
		final Parcel data = obtainData();
		data.writeString( domain );
		data.writeString( user );
		data.writeString( realm );
		data.writeString( pass );
		data.writeString( ha1 );
		// The five strings go out as domain, user, realm, pass, ha1, and a non-zero reply means
		// the credentials matched.
		return readInt( transact( 9, data ) ) != 0;
	}
	
	@Override
	public void setCallHold( int callId, boolean isOnHold ) throws RemoteException
	{
		final Parcel data = obtainData();
		data.writeInt( callId );
		data.writeInt( isOnHold ? 1 : 0 );
		transact( 11, data ).recycle();
	}
	
	@Override
	public void setLogLevel( int level ) throws RemoteException
	{
		final Parcel data = obtainData();
		data.writeInt( level );
		transact( 5, data ).recycle();
	}
	
	@Override
	public void setCallMute( int callId, boolean mute ) throws RemoteException
	{
		final Parcel data = obtainData();
		data.writeInt( callId );
		data.writeInt( mute ? 1 : 0 );
		transact( 12, data ).recycle();
	}
	
	@Override
	public void acceptCall( int callId ) throws RemoteException
	{
		final Parcel data = obtainData();
		data.writeInt( callId );
		transact( 13, data ).recycle();
	}
	
	@Override
	public void declineCall( int callId ) throws RemoteException
	{
		final Parcel data = obtainData();
		data.writeInt( callId );
		transact( 14, data ).recycle();
	}
	
	@Override
	public void setCodecName( int codecIndex, String codecName ) throws RemoteException
	{
		final Parcel data = obtainData();
		data.writeInt( codecIndex );
		data.writeString( codecName );
		transact( 15, data ).recycle();
	}
	
	@Override
	public void setCodecPriority( int codecIndex, int priority ) throws RemoteException
	{
		final Parcel data = obtainData();
		data.writeInt( codecIndex );
		data.writeInt( priority );
		transact( 16, data ).recycle();
	}
	
	@Override
	public void setVideoEnabled( int callId, boolean enabled ) throws RemoteException
	{
		final Parcel data = obtainData();
		data.writeInt( callId );
		data.writeInt( enabled ? 1 : 0 );
		transact( 17, data ).recycle();
	}
	
	@Override
	public boolean isCallActive( int callId ) throws RemoteException
	{
		final Parcel data = obtainData();
		data.writeInt( callId );
		return readInt( transact( 18, data ) ) != 0;
	}
	
	@Override
	public boolean isRunning() throws RemoteException
	{
		return readInt( transact( 20, obtainData() ) ) != 0;
	}
	
	@Override
	public void setMicMuted( boolean muted ) throws RemoteException
	{
		final Parcel data = obtainData();
		data.writeInt( muted ? 1 : 0 );
		transact( 21, data ).recycle();
	}
	
	@Override
	public void transferCall( int callId ) throws RemoteException
	{
		final Parcel data = obtainData();
		data.writeInt( callId );
		transact( 22, data ).recycle();
	}
	
	@Override
	public void setUserAgent( String ua ) throws RemoteException
	{
		final Parcel data = obtainData();
		data.writeString( ua );
		transact( 23, data ).recycle();
	}
	
	@Override
	public void setTransportPorts( String transport, int sipPort, int rtpPort ) throws RemoteException
	{
		final Parcel data = obtainData();
		data.writeString( transport );
		data.writeInt( sipPort );
		data.writeInt( rtpPort );
		transact( 24, data ).recycle();
	}
	
	@Override
	public int getCodecIndex( int payloadType, String clock ) throws RemoteException
	{
		final Parcel data = obtainData();
		data.writeInt( payloadType );
		data.writeString( clock );
		return readInt( transact( 25, data ) );
	}
	
	@Override
	public int getAccountId( String account, boolean isOutproxyDisabled ) throws RemoteException
	{
		final Parcel data = obtainData();
		data.writeString( account );
		data.writeInt( isOutproxyDisabled ? 1 : 0 );
		return readInt( transact( 26, data ) );
	}
	
	@Override
	public void setCodecParams( int codecIndex, String param, int value ) throws RemoteException
	{
		final Parcel data = obtainData();
		data.writeInt( codecIndex );
		data.writeString( param );
		data.writeInt( value );
		transact( 10, data ).recycle();
	}
	
	@Override
	public int getRegistrationCode( String account, boolean isOutproxyDisabled ) throws RemoteException
	{
		final Parcel data = obtainData();
		data.writeString( account );
		data.writeInt( isOutproxyDisabled ? 1 : 0 );
		// The parcel is built exactly as in getAccountId; only code 27 instead of 26 tells the two
		// requests apart.
		return readInt( transact( 27, data ) );
	}
}
