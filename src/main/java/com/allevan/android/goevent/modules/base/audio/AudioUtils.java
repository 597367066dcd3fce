/*
 * Maps an audio type to the streaming-service pieces for it: a sync service intent, a connection
 * check, a logo and a connect click listener. Each method is a switch on the type, and a type with
 * no case gets null, or true for the connection check. A null type returns null from
 * getSyncingIntent; the other switches would throw NullPointerException.
 */
package com.allevan.android.goevent.modules.base.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.deezer.sdk.model.Track;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.deezer.GODeezer;
import com.allevan.android.goevent.goframework.audio.spotify.GOSpotify;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.util.GOUserSession;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.audio.streamingservice.custom.PodcastsService;
import com.allevan.android.goevent.modules.base.audio.streamingservice.deezer.DeezerService;
import com.allevan.android.goevent.modules.base.audio.streamingservice.deezer.DeezerServiceOnConnectListener;
import com.allevan.android.goevent.modules.base.audio.streamingservice.soundcloud.SoundcloudService;
import com.allevan.android.goevent.modules.base.audio.streamingservice.spotify.SpotifyService;
import com.allevan.android.goevent.modules.base.audio.streamingservice.spotify.SpotifyServiceOnClickConnectListener;

import java.util.ArrayList;

public class AudioUtils {

	/**
	 * Same as the four-argument form with no track list.
	 */
	public static Intent getSyncingIntent(Context context, GOAudioConstants.AudioType streamingServiceName, String extraUrl) {
		return getSyncingIntent(context, streamingServiceName, extraUrl, null);
	}
	
	/**
	 * Returns an intent only for SoundCloud, playlist, Deezer playlist and Spotify types, each
	 * aimed at its own service class with extraUrl attached. Deezer live and any other type give
	 * null. Only the Deezer playlist intent carries the track list, which may be null.
	 */
	public static Intent getSyncingIntent(Context context, GOAudioConstants.AudioType streamingServiceName, String extraUrl, ArrayList<Track> list) {
		Intent intent = null;

		if (streamingServiceName == null) {
			return null;
		}

		switch (streamingServiceName) {
			case AudioTypeSoundcloud:
				intent = new Intent(context, SoundcloudService.class);
				break;

			case AudioTypePlaylist:
				intent = new Intent(context, PodcastsService.class);
				break;

			case AudioTypeDeezerPlaylist:
				intent = new Intent(context, DeezerService.class);
				intent.putParcelableArrayListExtra("com.allevan.android.goevent.extra.TRACKS", list);
				break;

			case AudioTypeSpotify:
				intent = new Intent(context, SpotifyService.class);
				break;

			case AudioTypeDeezerLive:
				break;

			default:
				break;
		}

		if (intent != null) {
			intent.putExtra("com.allevan.android.goevent.service.URL", extraUrl);
		}

		return intent;
	}

	public static boolean isStreamingServiceConnected(Context context, GOAudioConstants.AudioType streamingServiceName) {
		
		// Starts as true, so any type other than Deezer playlist and Spotify counts as connected.
		boolean serviceConnected = true;
		
		switch (streamingServiceName) {
		
			case AudioTypeDeezerPlaylist:
				GODeezer deezer = GOUserSession.from(context).getGCDeezer();
				// A Deezer playlist needs a session object that is valid and a stored "status";
				// the -1 default means no status was ever written.
				serviceConnected = deezer != null
						&& deezer.isSessionValid() 
						&& context.getSharedPreferences(GOUtils.getDeezer(), Context.MODE_PRIVATE)
						.getInt("status", -1) != -1;
				break;
				
			case AudioTypeSpotify:
				// Spotify counts as connected if the token is valid now or can still be refreshed.
				serviceConnected = GOSpotify.isTokenValid(context)
						|| GOSpotify.canRefreshToken(context);
				break;
				
			case AudioTypeDeezerArtistLive:
				break;

				default:
					break;
		}
		
		return serviceConnected;
	}
	
	public static Drawable getStreamingServiceImage(Context context, GOAudioConstants.AudioType streamingServiceName) {
		
		Drawable streamingServiceImage = null;
		
		switch (streamingServiceName) {
			case AudioTypeSoundcloud:
				streamingServiceImage = GOImageManager.from(context).getDesignDrawable("soundcloud_logo_small");
				break;
				
			case AudioTypeDeezerPlaylist:
			case AudioTypeDeezerLive:
			case AudioTypeDeezerArtistLive:
				// All three Deezer types share the big Deezer logo; SoundCloud and Spotify use
				// small logos.
				streamingServiceImage = GOImageManager.from(context).getDesignDrawable("deezer_logo_big");
				break;
				
			case AudioTypeSpotify:
				streamingServiceImage = GOImageManager.from(context).getDesignDrawable("spotify_logo_small");
				break;
				
				default:
					break;
		}
		
		return streamingServiceImage;
	}
	
	public static int getStreamingServiceTextId(GOAudioConstants.AudioType streamingServiceName) {
		return 123;
	}

	public static View.OnClickListener getStreamingServiceListener(Activity activity,
															  GOAudioConstants.AudioType streamingServiceName,
															  AudioServiceConnectionListener listener) {
		// Same as the permission-taking form with no extra permissions.
		return getStreamingServiceListenerWithAdditionnalPermissions(activity, streamingServiceName, listener, null);
	}
	
	public static View.OnClickListener getStreamingServiceListenerWithAdditionnalPermissions(Activity activity, 
			GOAudioConstants.AudioType streamingServiceName, AudioServiceConnectionListener listener, String[] additionalPermissions) {
		
		View.OnClickListener streamingServiceListener = null;
		
		switch (streamingServiceName) {
			case AudioTypeDeezerPlaylist:
			case AudioTypeDeezerLive:
			case AudioTypeDeezerArtistLive:
				// All three Deezer types share one connect listener, which receives the callback
				// and the extra permissions. The Spotify listener gets only the activity, so
				// neither is passed to it.
				streamingServiceListener = new DeezerServiceOnConnectListener(activity, listener, additionalPermissions);
				break;
				
			case AudioTypeSpotify:
				streamingServiceListener = new SpotifyServiceOnClickConnectListener(activity);
				break;
				
				default:
					break;
		}
		
		return streamingServiceListener;
	}
}
