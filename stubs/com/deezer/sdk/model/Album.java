// Stand-in for the Deezer SDK (a sign-in/streaming service that cannot be had here): an album read from its API JSON
// ("id", "title", "cover").
package com.deezer.sdk.model;

import org.json.JSONObject;

public class Album {

    private final JSONObject json;

    public Album(JSONObject json) {
        this.json = json;
    }

    public long getId() {
        return json.optLong("id");
    }

    public String getTitle() {
        return json.optString("title", null);
    }

    public String getCoverUrl() {
        return json.optString("cover", null);
    }
}
