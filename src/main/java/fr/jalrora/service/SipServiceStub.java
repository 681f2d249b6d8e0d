/*
 * Base class for the service-side Binder object. The constructor registers the instance as the
 * local implementation under the interface descriptor. asInterface returns that local object to
 * callers in the same process, or wraps a remote binder in SipServiceProxy. onTransact reads each
 * transaction code's arguments in a fixed order, calls the matching abstract ISipService method,
 * then writes the no-exception header followed by any result. Subclasses supply the actual method
 * bodies.
 */
package fr.jalrora.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class SipServiceStub extends Binder implements ISipService
{
	public SipServiceStub()
	{
		// After this call, queryLocalInterface with the same descriptor returns this object, which
		// lets asInterface skip the proxy in-process.
		attachInterface( this, "fr.jalrora.service.ISipService" );
	}
	
	/**
	 * A null binder yields null. A local binder whose interface is an ISipService is returned as
	 * is. Any other binder gets a new proxy on each call.
	 */
	public static ISipService asInterface( IBinder iBinder )
	{
		ISipService in = null;
		if ( iBinder != null )
		{
			final IInterface iin = iBinder.queryLocalInterface( "fr.jalrora.service.ISipService" );
			if ( iin != null && iin instanceof ISipService )
				in = (ISipService)iin;
			else
				in = new SipServiceProxy( iBinder );
		}
		return in;
	}

	
	@Override
	public IBinder asBinder()
	{
		return this;
	}

	
	/**
	 * Codes are not in numeric order, and 1 through 27 are all handled. Whoever writes the parcel
	 * must use the same code and argument order for each method. Unknown codes fall through to
	 * Binder's default handling.
	 */
	@Override
	public boolean onTransact( int code, Parcel data, Parcel reply, int flags ) throws RemoteException
	{
		switch ( code )
		{
			default:
				return super.onTransact( code, data, reply, flags );
			// Answers descriptor queries without calling enforceInterface.
			case INTERFACE_TRANSACTION:
				reply.writeString( "fr.jalrora.service.ISipService" );
				return true;
			case 1: // placeCall
				// enforceInterface throws SecurityException if the parcel's descriptor differs, so
				// no argument is read from a mismatched parcel.
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				String user = data.readString();
				String pass = data.readString();
				String domain = data.readString();
				int account = data.readInt();
				String destination = data.readString();
				String displayName = data.readString();
				// Booleans are sent as ints, with nonzero meaning true. The two flags are the last
				// two ints, read after displayName.
				boolean isVideoCall = data.readInt() != 0;
				boolean isSessionMgnr = data.readInt() != 0;
				placeCall( user, pass, domain, account, destination, displayName, isVideoCall, isSessionMgnr );
				reply.writeNoException();
				return true;
			case 19: // setSpeakerOn
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				setSpeakerOn( data.readInt() != 0 );
				reply.writeNoException();
				return true;
			case 5: // setLogLevel
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				setLogLevel( data.readInt() );
				reply.writeNoException();
				return true;
			case 16: // setCodecPriority
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				setCodecPriority( data.readInt(), data.readInt() );
				reply.writeNoException();
				return true;
			case 23: // setUserAgent
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				setUserAgent( data.readString() );
				reply.writeNoException();
				return true;
				
			case 2: // initCore
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				initCore();
				reply.writeNoException();
				return true;
			case 4: // registerAccount
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				String accountConfig = data.readString();
				boolean primaryAccount = data.readInt() != 0;
				// The result follows the no-exception header, which the reading side must consume
				// first.
				int result = registerAccount( accountConfig, primaryAccount );
				reply.writeNoException();
				reply.writeInt( result );
				return true;
			case 6: // setCodecEnabled
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				setCodecEnabled( data.readInt(), data.readInt() != 0 );
				reply.writeNoException();
				return true;
			case 7: // getCallInfo
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				String callInfo = getCallInfo( data.readInt() );
				reply.writeNoException();
				reply.writeString( callInfo );
				return true;
			case 8: // hangUp
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				hangUp( data.readInt() );
				reply.writeNoException();
				return true;
			case 9: // checkCredentials
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				// Java evaluates arguments left to right, so the reads fill domain, user, realm,
				// pass and ha1 in declaration order.
				boolean credentialsCheck = checkCredentials( data.readString(), data.readString(), data.readString(), data.readString(), data.readString() );
				reply.writeNoException();
				// Booleans are returned as 1 or 0.
				reply.writeInt( credentialsCheck ? 1 : 0 );
				return true;
			case 10: // setCodecParams
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				// Reads int, then string, then int: codec index, parameter name and value.
				setCodecParams( data.readInt(), data.readString(), data.readInt() );
				reply.writeNoException();
				return true;
			case 11: // setCallHold
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				setCallHold( data.readInt(), data.readInt() != 0 );
				reply.writeNoException();
				return true;
			case 12: // setCallMute
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				setCallMute( data.readInt(), data.readInt() != 0 );
				reply.writeNoException();
				return true;
			case 13: // acceptCall
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				acceptCall( data.readInt() );
				reply.writeNoException();
				return true;
			case 14: // declineCall
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				declineCall( data.readInt() );
				reply.writeNoException();
				return true;
			case 15: // setCodecName
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				// Every case shares the switch's one scope, so each local needs a distinct name.
				int setCodecNameIndex = data.readInt();
				String setCodecNameValue = data.readString();
				setCodecName( setCodecNameIndex, setCodecNameValue );
				reply.writeNoException();
				return true;
			case 17: // setVideoEnabled
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				setVideoEnabled( data.readInt(), data.readInt() != 0 );
				reply.writeNoException();
				return true;
			case 18: // isCallActive
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				boolean isCallActive = isCallActive( data.readInt() );
				reply.writeNoException();
				reply.writeInt( isCallActive ? 1 : 0 );
				return true;
			case 3: // getState
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				int getStateResult = getState();
				reply.writeNoException();
				reply.writeInt( getStateResult );
				return true;
			case 20: // isRunning
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				boolean isRunning = isRunning();
				reply.writeNoException();
				reply.writeInt( isRunning ? 1 : 0 );
				return true;
			case 21: // setMicMuted
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				setMicMuted( data.readInt() != 0 );
				reply.writeNoException();
				return true;
			case 22: // transferCall
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				transferCall( data.readInt() );
				reply.writeNoException();
				return true;
			case 24: // setTransportPorts
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				// Arguments are read as transport string, then SIP port, then RTP port.
				String setTransportPortsTransport = data.readString();
				int setTransportPortsSipPort = data.readInt();
				int setTransportPortsRtpPort = data.readInt();
				setTransportPorts( setTransportPortsTransport, setTransportPortsSipPort, setTransportPortsRtpPort );
				reply.writeNoException();
				return true;
			case 25: // getCodecIndex
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				int payloadType = data.readInt();
				// The clock is read as a string, after the payload type int.
				String clockString = data.readString();
				int codecIndex = getCodecIndex( payloadType, clockString );
				reply.writeNoException();
				reply.writeInt( codecIndex );
				return true;
			case 26: // getAccountId
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				String currentAccount = data.readString();
				boolean isOutproxyDisabled = data.readInt() != 0;
				int accountId = getAccountId( currentAccount, isOutproxyDisabled );
				reply.writeNoException();
				reply.writeInt( accountId );
				return true;
			// Reads the same string-then-flag pair as getAccountId, but dispatches to a different
			// method.
			case 27: // getRegistrationCode
				data.enforceInterface( "fr.jalrora.service.ISipService" );
				String registeredAccount = data.readString();
				boolean outproxyDisabled = data.readInt() != 0;
				int registrationCode = getRegistrationCode( registeredAccount, outproxyDisabled );
				reply.writeNoException();
				reply.writeInt( registrationCode );
				return true;

		}
	}
	
}
