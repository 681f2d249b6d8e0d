/*
 * Stand-in for the maker's audio session, which can't be had: it only switches the
 * AudioManager's mode for a call and back.
 */
package com.voipswitch.media.audio;

import android.content.Context;
import android.media.AudioManager;

public class AudioSession
{
	private final AudioManager audioManager;
	
	public AudioSession( Context context )
	{
		audioManager = (AudioManager) context.getSystemService( Context.AUDIO_SERVICE );
	}
	
	public void start()
	{
		audioManager.setMode( AudioManager.MODE_IN_COMMUNICATION );
	}
	
	public void stop()
	{
		audioManager.setMode( AudioManager.MODE_NORMAL );
	}
}
