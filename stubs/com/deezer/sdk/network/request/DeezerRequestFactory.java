// Stand-in for the Deezer SDK (a sign-in/streaming service that cannot be had here): the API requests the app makes,
// named as in the SDK, with the API's paths and parameters (track lists travel as comma-separated ids).
package com.deezer.sdk.network.request;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

public final class DeezerRequestFactory {

    private DeezerRequestFactory() {
    }

    public static DeezerRequest requestCurrentUser() {
        return new DeezerRequest("user/me");
    }

    public static DeezerRequest requestUserPlaylists(long userId) {
        return new DeezerRequest("user/" + userId + "/playlists");
    }

    public static DeezerRequest requestCurrentUserCreatePlaylist(String title) {
        return request("POST", "user/me/playlists", "title", title);
    }

    public static DeezerRequest requestCurrentUserAddRadio(long radioId) {
        return request("POST", "user/me/radios", "radio_id", String.valueOf(radioId));
    }

    public static DeezerRequest requestSearchArtists(String query) {
        return request("GET", "search/artist", "q", query);
    }

    public static DeezerRequest requestArtistTopTracks(long artistId) {
        return new DeezerRequest("artist/" + artistId + "/top");
    }

    public static DeezerRequest requestPlaylist(long playlistId) {
        return new DeezerRequest("playlist/" + playlistId);
    }

    public static DeezerRequest requestPlaylistTracks(long playlistId) {
        return new DeezerRequest("playlist/" + playlistId + "/tracks");
    }

    public static DeezerRequest requestPlaylistAddTracks(long playlistId, List<Long> trackIds) {
        return request("POST", "playlist/" + playlistId + "/tracks", "songs", TextUtils.join(",", trackIds));
    }

    public static DeezerRequest requestPlaylistRemoveTracks(long playlistId, List<Long> trackIds) {
        return request("DELETE", "playlist/" + playlistId + "/tracks", "songs", TextUtils.join(",", trackIds));
    }

    public static DeezerRequest requestPlaylistOrderTracks(long playlistId, List<Long> trackIds) {
        return request("POST", "playlist/" + playlistId + "/tracks", "order", TextUtils.join(",", trackIds));
    }

    private static DeezerRequest request(String method, String path, String name, String value) {
        Bundle params = new Bundle();
        params.putString(name, value);
        return new DeezerRequest(path, params, method);
    }
}
