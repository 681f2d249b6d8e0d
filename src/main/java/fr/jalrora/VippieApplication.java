/*
 * Keeps the application object in a static field set by onCreate and offers static helpers built
 * on it: reading the default shared preferences, starting SipService and loading contact names
 * into a shared list. Each helper reaches the context through that field, so none of them may run
 * before onCreate.
 */
package fr.jalrora;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import fr.jalrora.service.SipService;

public class VippieApplication extends Application
{
	private static VippieApplication instance;
	static boolean startedOnBoot;
	/**
	 * Shared with the rest of the package; initContacts clears it first, so each call replaces the
	 * names instead of adding to them.
	 */
	static final List<String> contacts = new ArrayList<String>();
	
	public static VippieApplication getInstance()
	{
		return instance;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}
	
	private static SharedPreferences preferences()
	{
		return PreferenceManager.getDefaultSharedPreferences( instance );
	}
	
	public boolean isAutoStartEnabled()
	{
		return preferences().getBoolean( "autoStart", false );
	}
	
	public static boolean isConfigured()
	{
		// Null and "" both count as empty, so user and domain each need real text; a stored empty
		// domain still leaves the app unconfigured.
		return !TextUtils.isEmpty( preferences().getString( "user", null ) ) && !TextUtils.isEmpty( preferences().getString( "domain", null ) );
	}
	
	public static boolean isRegistrationEnabled()
	{
		return preferences().getBoolean( "registrationEnabled", true );
	}
	
	public static void setStartedOnBoot( boolean startedOnBoot )
	{
		VippieApplication.startedOnBoot = startedOnBoot;
	}
	
	public static void startRegistration()
	{
		instance.startService( new Intent( instance, SipService.class ) );
	}
	
	/**
	 * Reads the display names of the phone's contacts. Without a contacts provider the query
	 * gives no cursor and the list stays empty.
	 */
	public static void initContacts()
	{
		contacts.clear();
		// Only the display name is projected, which is why each row is read from column 0.
		final Cursor cursor = instance.getContentResolver().query( ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts.DISPLAY_NAME }, null, null, null );
		if ( cursor != null )
		{
			while ( cursor.moveToNext() )
				contacts.add( cursor.getString( 0 ) );
			cursor.close();
		}
	}
}
