// Stand-in for the Deezer SDK (a sign-in/streaming service that cannot be had here): a track read from its API JSON
// ("id", "title", "link", "artist", "album", "preview", "stream", "duration" in seconds); it parcels as that JSON.
package com.deezer.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Track implements Parcelable {

    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel source) {
            try {
                return new Track(new JSONObject(source.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    private final JSONObject json;

    public Track(JSONObject json) {
        this.json = json;
    }

    public long getId() {
        return json.optLong("id");
    }

    public String getTitle() {
        return json.optString("title", null);
    }

    public String getLink() {
        return json.optString("link", null);
    }

    public Artist getArtist() {
        JSONObject artist = json.optJSONObject("artist");
        return artist == null ? null : new Artist(artist);
    }

    public Album getAlbum() {
        JSONObject album = json.optJSONObject("album");
        return album == null ? null : new Album(album);
    }

    public String getPreviewUrl() {
        return json.optString("preview", null);
    }

    public String getStream() {
        return json.optString("stream", null);
    }

    public int getDuration() {
        return json.optInt("duration");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json.toString());
    }
}
