// Stand-in for the Deezer SDK (a sign-in/streaming service that cannot be had here): a playlist read from its API
// JSON ("id", "link").
package com.deezer.sdk.model;

import org.json.JSONObject;

public class Playlist {

    private final JSONObject json;

    public Playlist(JSONObject json) {
        this.json = json;
    }

    public long getId() {
        return json.optLong("id");
    }

    public String getLink() {
        return json.optString("link", null);
    }
}
