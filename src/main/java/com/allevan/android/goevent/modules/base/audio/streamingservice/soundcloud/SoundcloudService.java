/*
 * Resolves a SoundCloud page address into tracks through the public API. The regex splits the
 * address into a user, an optional sets marker and an optional set or track permalink. A set is
 * looked up among the user's playlists, a track among the user's tracks, and a bare user gives all
 * of the user's tracks. Each kept track becomes an item whose stream URL carries the client id;
 * tracks that are not streamable or have no stream_url are dropped.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.soundcloud;

import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.modules.base.audio.AbstractAudioPlaylistService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Syncing service of a SoundCloud page: a user (soundcloud.com/USER: the user's tracks), a set
 * (soundcloud.com/USER/sets/SET) or a track (soundcloud.com/USER/TRACK), read from the SoundCloud API
 * (https://api.soundcloud.com/users/USER/tracks or /playlists, the user given by its permalink). Only streamable
 * tracks are kept.
 */
public class SoundcloudService extends AbstractAudioPlaylistService {

    private static final String API = "https://api.soundcloud.com/";
    private static final String CLIENT_ID = "YOUR_SOUNDCLOUD_CLIENT_ID";

    // Groups: 1 user, 2 "sets/" for a set, 3 set or track.
    private static final Pattern pagePattern = Pattern.compile("(?:https?://)?(?:www\\.|m\\.)?soundcloud\\.com/([^/?#]+)(?:/(sets/)?([^/?#]+))?/?(?:[?#].*)?");

    public SoundcloudService() {
        super(SoundcloudService.class.getSimpleName());
    }

    @Override
    public ArrayList<GOAudioTrackItem> getGCAudioTrackItems(String url) throws Exception {
        // A null URL gets the same exception as one that does not match.
        Matcher matcher = url == null ? null : pagePattern.matcher(url);
        if (matcher == null || !matcher.matches()) {
            throw new Exception("Incorrect SoundCloud url: " + url);
        }
        String user = matcher.group(1);
        String permalink = matcher.group(3);
        JSONArray tracks;
        // For "soundcloud.com/band/sets/tour", user is band, group 2 is "sets/" and the permalink
        // is tour. For "soundcloud.com/band/song", group 2 is null and the permalink is song.
        if (matcher.group(2) != null) {
            JSONObject set = withPermalink(new JSONArray(get("users/" + user + "/playlists")), permalink);
            // An unknown set permalink gives an empty list rather than an error, so the screen
            // gets zero tracks.
            tracks = set == null ? new JSONArray() : set.getJSONArray("tracks");
        } else {
            tracks = new JSONArray(get("users/" + user + "/tracks"));
            if (permalink != null) {
                JSONObject track = withPermalink(tracks, permalink);
                // Only the track whose permalink matches is kept, wrapped in a one-element array;
                // no match gives an empty array.
                tracks = track == null ? new JSONArray() : new JSONArray().put(track);
            }
        }

        ArrayList<GOAudioTrackItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            // streamable defaults to true when absent, so only an explicit false skips the track.
            if (!track.optBoolean("streamable", true) || !track.has("stream_url")) {
                continue;
            }
            GOAudioTrackItem item = new GOAudioTrackItem(GOAudioConstants.AudioType.AudioTypeSoundcloud, url);
            item.setTrackId(track.getLong("id"));
            item.setTrackName(track.getString("title"));
            item.setTrackUrl(track.getString("stream_url") + "?client_id=" + CLIENT_ID);
            // A missing duration becomes 0 and is passed on as it is.
            item.setTrackDuration(track.optLong("duration"));
            item.setShareURL(track.optString("permalink_url", null));
            // isNull covers both a missing key and JSON null, so artwork is null rather than the
            // string "null".
            String artwork = track.isNull("artwork_url") ? null : track.getString("artwork_url");
            item.setAlbumImageURL(artwork);
            item.setAlbumThumbnailURL(artwork);
            JSONObject owner = track.optJSONObject("user");
            if (owner != null) {
                item.setArtistName(owner.optString("username", null));
                item.setArtistImageURL(owner.optString("avatar_url", null));
                item.setArtistThumbnailURL(owner.optString("avatar_url", null));
            }
            items.add(item);
        }
        return items;
    }

    private static String get(String path) throws Exception {
        // Every API path carries the client id as its only query parameter.
        return download(API + path + "?client_id=" + CLIENT_ID, null);
    }

    private static JSONObject withPermalink(JSONArray list, String permalink) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            // The first match wins. permalink is non-null for both callers, because group 3 always
            // matches whenever group 2 does.
            if (permalink.equals(list.getJSONObject(i).optString("permalink"))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }
}
