// Stand-in for the Deezer SDK (a sign-in/streaming service that cannot be had here): an artist read from its API
// JSON ("id", "name", "picture").
package com.deezer.sdk.model;

import org.json.JSONObject;

public class Artist {

    private final JSONObject json;

    public Artist(JSONObject json) {
        this.json = json;
    }

    public long getId() {
        return json.optLong("id");
    }

    public String getName() {
        return json.optString("name", null);
    }

    public String getPictureUrl() {
        return json.optString("picture", null);
    }
}
