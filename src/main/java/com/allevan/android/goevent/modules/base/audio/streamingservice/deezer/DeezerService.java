package com.allevan.android.goevent.modules.base.audio.streamingservice.deezer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.deezer.sdk.model.Track;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.util.GOUserSession;
import com.allevan.android.goevent.modules.base.audio.AbstractAudioPlaylistService;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/*
 * 
 * Service to handle Deezer request in the app.
 * 
 */
public class DeezerService extends AbstractAudioPlaylistService {

	/**
	 * Optional list of SDK Track objects; when present, the service builds items from it instead
	 * of requesting the URL.
	 */
	public static final String EXTRA_TRACKS = "com.allevan.android.goevent.extra.TRACKS";
	
	private static final String TAG = DeezerService.class.getSimpleName();
	
	private ArrayList<Track> tracks;

    public DeezerService(){
		super(TAG);
	}
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	// Read before super.onHandleIntent, which calls getGCAudioTrackItems and relies on this
    	// field; null when the extra is absent.
    	tracks = intent.getParcelableArrayListExtra(EXTRA_TRACKS);
    	
    	super.onHandleIntent(intent);
    }
    
    @Override
    public ArrayList<GOAudioTrackItem> getGCAudioTrackItems(String url) throws Exception {
    	ArrayList<GOAudioTrackItem> trackItems;
		if(tracks != null){
			trackItems = buildTrackItems(url);
		} else {

			// Only checked on the request path; preloaded tracks skip URL validation.
			if (!DeezerUtils.isDeezerUrl(url)) {
				throw new Exception("Incorrect deezer url: " + url);
			}

			Bundle params = null;
			if(DeezerUtils.isPlaylistUrl(url)){
				params = new Bundle();
				// Playlist requests ask for up to 150 items; other URL kinds use default
				// parameters.
				params.putString("nb_items", String.valueOf(DeezerUtils.DEFAULT_NB_ITEMS));
			}
			
			boolean isFromAlbum = DeezerUtils.isAlbumUrl(url);		
			String request = DeezerUtils.getDeezerRequestFromUrl(url);
			
			String response = GOUserSession.from(this)
					.getGCDeezer().executeRequest(request, params);
			JSONObject json = new JSONObject(response);

			trackItems = new ArrayList<GOAudioTrackItem>();
			DeezerUtils.computePlaylistJSONTracks(this, url, json, isFromAlbum, trackItems);
		}
		return trackItems;
    }
    
    private ArrayList<GOAudioTrackItem> buildTrackItems(String url){
    	// Read once per list, not once per track.
    	boolean sessionValid = GOUserSession.from(this).getGCDeezer().isSessionValid();
    	
    	ArrayList<GOAudioTrackItem> items = new ArrayList<GOAudioTrackItem>(tracks.size());
    	for(Track track : tracks){
			GOAudioTrackItem audioTrackItem = new GOAudioTrackItem(GOAudioConstants.AudioType.AudioTypeDeezerPlaylist, url);
			audioTrackItem.setTrackId(track.getId());
			audioTrackItem.setTrackName(track.getTitle());
			audioTrackItem.setShareURL(track.getLink());
			
			if(track.getArtist() != null){
				audioTrackItem.setArtistName(track.getArtist().getName());
				String artistUrl = track.getArtist().getPictureUrl();
				if(!TextUtils.isEmpty(artistUrl)){
					audioTrackItem.setArtistThumbnailURL(artistUrl);
					// The big image is the same URL with a size=big query added.
					audioTrackItem.setArtistImageURL(String.format(Locale.US, "%s?size=big", artistUrl));
				}
			}
			if(track.getAlbum() != null){
				audioTrackItem.setAlbumName(track.getAlbum().getTitle());
				String albumUrl = track.getAlbum().getCoverUrl();
				if(!TextUtils.isEmpty(albumUrl)){
					audioTrackItem.setAlbumThumbnailURL(albumUrl);
					audioTrackItem.setAlbumImageURL(String.format(Locale.US, "%s?size=big", albumUrl));
				}
			}
			
			if(!TextUtils.isEmpty(track.getPreviewUrl())){
				audioTrackItem.setTrackUrl(track.getPreviewUrl());
				// Preview clips are taken as 30 seconds (30000 ms); a full stream or valid session
				// below replaces this.
				audioTrackItem.setTrackDuration(DeezerUtils.TRACK_PREVIEW_DURATION * 1000L);
			}
			
			// A stream value of "false" (or none) means no full stream; any other value overrides
			// the preview URL.
			if(!TextUtils.isEmpty(track.getStream()) && !"false".equalsIgnoreCase(track.getStream())){
				audioTrackItem.setTrackUrl(track.getStream());
			}
			
			if(sessionValid || (!TextUtils.isEmpty(track.getStream()) && !"false".equalsIgnoreCase(track.getStream()))){
				// SDK duration is in seconds, converted to milliseconds, so 200 becomes 200000.
				audioTrackItem.setTrackDuration(track.getDuration() * 1000);
			}
			
			items.add(audioTrackItem);
    	}
    	return items;
    }
}
