/*
 * Speaks a number by playing raw audio clips from the app's resources, one clip at a time. A
 * process-wide singleton holds the number, a read position and a playing flag. speak resets the
 * position and starts the first clip. Each clip's completion callback releases the player and
 * plays the next piece, until the text runs out or no clip matches. A speak call made while clips
 * are still playing is ignored.
 */
package com.zalroto.drblue.model;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.Locale;

public class NumberSpeaker implements MediaPlayer.OnCompletionListener
{
	private static String tag = "PlayNumber";

	
	private Context context;

	private static NumberSpeaker instance = null;
	private MediaPlayer player;

	private double number = 0.0;
	private boolean withDecimal = true;
	private int position = 0;
	
	private boolean playing = false;

	private NumberSpeaker(Context context)
	{
		this.context = context;
	}

	/**
	 * Returns the offset counted from start, not the absolute index, or -1 if c is absent. For
	 * example, "12.5" with start 1 and '.' gives 1.
	 */
	private static int indexOfChar(String word, int start, char c)
	{
		for (int i=0; word.length() > i+start; i++)
		{
			char nextLetter = word.charAt(i+start);
			if (nextLetter == c)
				return i;
		}
		return -1;
		
	}
	
	public static synchronized NumberSpeaker getInstance(Context context)
	{

		if (instance == null) {
			instance = new NumberSpeaker(context);
		}

		return instance;
	}
	
	/**
	 * Caps the number at 999 and formats it with Locale.US so the separator is always '.'. A
	 * hundreds digit plays as the digit plus "00", a tens digit is joined with the units digit,
	 * and a tens digit of 0 is skipped. For example, 123.4 plays n100, n23, nd, n4. Returns true
	 * only if a clip started.
	 */
	private boolean playNextDigit()
	{
        if (number > 999)
            number = 999;

        String display = String.format(Locale.US, "%.1f", number);
        if (!withDecimal)
            display = String.format(Locale.US, "%.0f", number);

		if (this.position >= display.length())
			return false;
		
		char digit = display.charAt(this.position);
		
		if (digit == '.')
		{
			if (!this.withDecimal)
				return false;
		
			digit = 'd';
		}
		String voiceName = "" + digit;
		
		int count = indexOfChar(display, this.position, '.');
		if (count == -1)
			count = display.length() - this.position;
		
		if (count != -1)
		{
			if (count == 3)
			{
				voiceName = digit + "00";
			}
			else if (count == 2)
			{
				if (digit == '0')
				{
					// drop 0's
					this.position += 1;
					// and if next is a 0 drop it again
					if (display.charAt(this.position) == '0')
						this.position += 1;
					
					return playNextDigit();
				}
				else
				{
					// included second digit until decimal point
					this.position += 1;
					voiceName += display.charAt(this.position);
				}
			}
		}
		// The clip name is "n" plus the piece, looked up by name in res/raw. A missing clip yields
		// id 0, and playback stops.
		voiceName = "n" + voiceName;
		Log.i(tag,"play:" + voiceName);
		this.position += 1;
		
		// get the resource ID for the file in the /res/raw directory
		int rID = this.context.getResources().getIdentifier(voiceName, "raw", this.context.getPackageName());
		
		if (rID != 0)
		{
			player = MediaPlayer.create(context, rID);
			player.setLooping(false);
			player.setOnCompletionListener(this);
			player.start();
			
			return true;
		}
		
		return false;
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}
	
	public void speak(double number, boolean withDecimal)
	{
		if (playing)
			return;

        this.withDecimal = withDecimal;
        this.number = number;
        this.position = 0;
        
		playing = true;
		// The flag ends up holding whether a clip actually started, so it is left false when
		// nothing could be played.
		playing = playNextDigit();
	}

	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		releasePlayer();
		if (playNextDigit())
			return;
		
		playing = false;
	}
}
