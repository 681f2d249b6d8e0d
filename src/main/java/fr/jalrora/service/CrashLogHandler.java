/*
 * Wraps an earlier uncaught-exception handler: the report, thread name plus stack trace, is
 * written to a file and to Logger before the wrapped handler gets the exception, and with a null
 * earlier handler the chain ends here.
 */
package fr.jalrora.service;

import android.content.Context;
import android.util.Log;

import com.voipswitch.util.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends each uncaught exception to crash.log in the files dir, then hands it on to the
 * handler it wraps.
 */
public class CrashLogHandler implements Thread.UncaughtExceptionHandler
{
	private final Context context;
	private final Thread.UncaughtExceptionHandler previousHandler;
	
	public CrashLogHandler( Context context, Thread.UncaughtExceptionHandler previousHandler )
	{
		this.context = context;
		this.previousHandler = previousHandler;
	}
	
	@Override
	public void uncaughtException( Thread thread, Throwable ex )
	{
		final String report = "Uncaught exception in thread " + thread.getName() + "\n" + Log.getStackTraceString( ex );
		// Append mode keeps the reports of earlier crashes, and try-with-resources closes the
		// writer even when the write fails.
		try ( FileWriter writer = new FileWriter( new File( context.getFilesDir(), "crash.log" ), true ) )
		{
			writer.write( report );
		}
		catch ( IOException ioEx )
		{
			Logger.error( "CrashLogHandler could not write crash.log: " + ioEx );
		}
		Logger.error( report );
		if ( previousHandler != null )
			previousHandler.uncaughtException( thread, ex );
	}
}
