/*
 * Stand-in for the maker's logger, which can't be had: writes each message to android.util.Log
 * under one tag, and drops those below the level that setLevel gives.
 */
package com.voipswitch.util;

import android.util.Log;

public class Logger
{
	private static final String TAG = "SipService";
	private static int level = Log.VERBOSE;
	
	public static void setLevel( int level )
	{
		Logger.level = level;
	}
	
	public static void verbose( String message )
	{
		log( Log.VERBOSE, message );
	}
	
	public static void debug( String message )
	{
		log( Log.DEBUG, message );
	}
	
	public static void info( String message )
	{
		log( Log.INFO, message );
	}
	
	public static void warn( String message )
	{
		log( Log.WARN, message );
	}
	
	public static void error( String message )
	{
		log( Log.ERROR, message );
	}
	
	public static void exception( Throwable ex )
	{
		log( Log.ERROR, Log.getStackTraceString( ex ) );
	}
	
	private static void log( int priority, String message )
	{
		if ( priority >= level )
			Log.println( priority, TAG, message );
	}
}
