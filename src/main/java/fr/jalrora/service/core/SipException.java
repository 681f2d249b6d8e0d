/*
 * Checked exception that SipCore throws when asked to act before it is ready.
 */
package fr.jalrora.service.core;

public class SipException extends Exception
{
	public SipException( String message )
	{
		super( message );
	}
}
