/*
 * Loads tracks for a Spotify link. GOSpotify maps the link to an API path and supplies the access
 * token, which is sent as a bearer header. The JSON answer is read according to the kind of link:
 * playlist items, album tracks, artist tracks, or otherwise a single track object. Each track with
 * a preview URL becomes an item with a fixed 30-second length. Album name and images come from the
 * answer itself for album links, and from each track's album object for other links.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.spotify;

import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.audio.spotify.GOSpotify;
import com.allevan.android.goevent.modules.base.audio.AbstractAudioPlaylistService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Syncing service of a Spotify link (playlist, album, artist's top tracks or track): its tracks from the Spotify
 * Web API (https://api.spotify.com/v1/, with the user's access token), each played as its 30-second preview;
 * tracks without a preview are left out.
 */
public class SpotifyService extends AbstractAudioPlaylistService {

    private static final String API = "https://api.spotify.com/v1/";

    public SpotifyService() {
        super(SpotifyService.class.getSimpleName());
    }

    @Override
    public ArrayList<GOAudioTrackItem> getGCAudioTrackItems(String url) throws Exception {
        String path = GOSpotify.getApiPath(url);
        if (path == null) {
            throw new Exception("Incorrect Spotify url: " + url);
        }
        // A failed request throws from download and reaches the service's generic error answer.
        JSONObject answer = new JSONObject(download(API + path, "Bearer " + GOSpotify.getAccessToken(this)));
        JSONObject album = null;
        JSONArray tracks;
        if (GOSpotify.isPlaylistUrl(url)) {
            tracks = answer.getJSONArray("items");
        } else if (GOSpotify.isAlbumUrl(url)) {
            album = answer;
            tracks = answer.getJSONObject("tracks").getJSONArray("items");
        } else if (GOSpotify.isArtistUrl(url)) {
            tracks = answer.getJSONArray("tracks");
        } else {
            // Any other kind of link is taken as one track object, wrapped so the loop below
            // treats it the same way.
            tracks = new JSONArray().put(answer);
        }

        ArrayList<GOAudioTrackItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            // A playlist entry holds its track.
            track = track.optJSONObject("track") != null ? track.getJSONObject("track") : track;
            // isNull is true both for a missing key and for JSON null; such tracks have nothing to
            // play.
            if (track.isNull("preview_url")) {
                continue;
            }
            GOAudioTrackItem item = new GOAudioTrackItem(GOAudioConstants.AudioType.AudioTypeSpotify, url);
            item.setTrackName(track.getString("name"));
            item.setTrackUrl(track.getString("preview_url"));
            // Fixed at 30000 ms, the preview length, whatever the full track's length.
            item.setTrackDuration(30 * 1000L);
            item.setShareURL(track.getJSONObject("external_urls").optString("spotify", null));
            JSONArray artists = track.optJSONArray("artists");
            if (artists != null && artists.length() > 0) {
                // Only the first listed artist is shown.
                item.setArtistName(artists.getJSONObject(0).getString("name"));
            }
            // For album links the answer itself is the album; other links use each track's own
            // album object when it has one.
            JSONObject trackAlbum = album != null ? album : track.optJSONObject("album");
            if (trackAlbum != null) {
                item.setAlbumName(trackAlbum.optString("name", null));
                JSONArray images = trackAlbum.optJSONArray("images");
                if (images != null && images.length() > 0) {
                    // Largest first.
                    item.setAlbumImageURL(images.getJSONObject(0).getString("url"));
                    item.setAlbumThumbnailURL(images.getJSONObject(images.length() - 1).getString("url"));
                }
            }
            items.add(item);
        }
        return items;
    }
}
