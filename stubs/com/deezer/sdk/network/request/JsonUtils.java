// Stand-in for the Deezer SDK (a sign-in/streaming service that cannot be had here): builds the SDK's model objects
// from API JSON: a list object (with a "data" array) becomes a PaginatedList of its items, an object becomes a
// Track, Artist, Album or Playlist by its "type" field; anything else gives null.
package com.deezer.sdk.network.request;

import com.deezer.sdk.model.Album;
import com.deezer.sdk.model.Artist;
import com.deezer.sdk.model.PaginatedList;
import com.deezer.sdk.model.Playlist;
import com.deezer.sdk.model.Track;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

    private JsonUtils() {
    }

    public static Object deserializeObject(JSONObject json) throws JSONException {
        JSONArray data = json.optJSONArray("data");
        if (data != null) {
            PaginatedList list = new PaginatedList();
            for (int i = 0; i < data.length(); i++) {
                list.add(deserializeObject(data.getJSONObject(i)));
            }
            return list;
        }
        switch (json.optString("type")) {
            case "track":
                return new Track(json);
            case "artist":
                return new Artist(json);
            case "album":
                return new Album(json);
            case "playlist":
                return new Playlist(json);
            // Types such as user or radio give null here, unlike the SDK.
            default:
                return null;
        }
    }
}
