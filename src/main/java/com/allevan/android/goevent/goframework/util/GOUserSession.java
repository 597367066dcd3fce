package com.allevan.android.goevent.goframework.util;

import android.content.Context;
import android.text.TextUtils;

import com.allevan.android.goevent.goframework.audio.deezer.GODeezer;

/**
 * Holds the user's session with the audio streaming services.
 *
 */
public class GOUserSession {

	/**
	 * There is one process-wide instance. It is not synchronized, so concurrent first calls may
	 * each build one.
	 */
	private static GOUserSession instance;

    private GODeezer deezer;

	private GOUserSession(Context context) {
        // The literal is not empty, so a GODeezer is always created.
        if(!TextUtils.isEmpty("YOUR_DEEZER_APP_ID")) {
            deezer = new GODeezer(context);
        }
	}
	
	/**
	 * Create a instance based on the context.
	 * 
	 * @param context
	 * 
	 * @return The shared instance of {@link GOUserSession}, created from the application context on first call.
	 */
	public static GOUserSession from(Context context) {

		if(instance == null) {
			 // The application context is used so that the singleton does not hold an Activity.
			 // Later calls ignore their context argument.
			 instance = new GOUserSession(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * The next from() call builds a fresh session with a new GODeezer.
	 */
	public static void clear() {
		instance = null;
	}

    public GODeezer getGCDeezer() {
        return deezer;
    }

}
