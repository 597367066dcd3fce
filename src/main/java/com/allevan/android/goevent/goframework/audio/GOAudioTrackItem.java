/*
 * Holds the metadata for one audio track and carries it between Android components as a
 * Parcelable. The metadata covers the name, duration, album and artist details, image URLs and
 * share URL. The public constructor needs a type and an extra URL, and it derives the fixed
 * session id from that URL through GOAudioUtils. Every other field stays at null or zero until a
 * setter fills it. writeToParcel and the private Parcel constructor handle the fields in the same
 * order, which lets CREATOR rebuild the item. Image lookups prefer album artwork and fall back to
 * the artist's, with full-size images for radio items and thumbnails for all others.
 */
package com.allevan.android.goevent.goframework.audio;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.allevan.android.goevent.goframework.audio.GOAudioConstants.AudioType;

import java.util.Locale;

/**
 * A Parcelable audio track entry built from a type and an extra URL; the session id comes from
 * that URL.
 */
public class GOAudioTrackItem implements Parcelable {
    /**
     * Set once, either from the extra URL or from a parcel, and never changed afterwards.
     */
    private final int sessionId;
    private long trackId;
    /**
     * Scratch buffer reused by getTrackDuration, so each call clears it before formatting instead
     * of allocating a new builder.
     */
    private final StringBuilder durationBuilder = new StringBuilder();

    private String trackName;
    private long trackDuration;
    private String trackUrl;
    private String albumName;
    private long albumId;
    private String artistName;
    private String albumImageUrl;
    private String albumThumbnailUrl;
    private String artistImageUrl;
    private String artistThumbnailUrl;
    private final String extraUrl;
    private String shareUrl;
    /**
     * Has no accessor here and is only carried through the parcel.
     */
    private int state;

    private GOAudioConstants.AudioType audioType;

    /**
     * The Android framework calls this to rebuild single items and arrays of items from a Parcel.
     */
    public static final Creator<GOAudioTrackItem> CREATOR = new Creator<GOAudioTrackItem>() {
        @Override
        public GOAudioTrackItem createFromParcel(Parcel in) {
            return new GOAudioTrackItem(in);
        }

        @Override
        public GOAudioTrackItem[] newArray(int size) {
            return new GOAudioTrackItem[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding or moving a field in
     * only one of the two methods shifts every value after it. audioType comes back through
     * readSerializable to match writeSerializable.
     */
    private GOAudioTrackItem(Parcel in) {
        sessionId = in.readInt();
        trackId = in.readLong();
        trackName = in.readString();
        trackUrl = in.readString();
        trackDuration = in.readLong();
        albumName = in.readString();
        artistName = in.readString();
        albumImageUrl = in.readString();
        albumThumbnailUrl = in.readString();
        artistImageUrl = in.readString();
        artistThumbnailUrl = in.readString();
        extraUrl = in.readString();
        audioType = (AudioType) in.readSerializable();
        state = in.readInt();
        albumId = in.readLong();
        shareUrl = in.readString();
    }

    /**
     * Throws IllegalArgumentException before any field is set if either argument is null.
     */
    public GOAudioTrackItem(AudioType audioType, String extraURL) {
        if (audioType == null || extraURL == null) {
            throw new IllegalArgumentException("Bad arguments");
        }
        this.audioType = audioType;
        this.extraUrl = extraURL;
        this.sessionId = GOAudioUtils.getSessionID(extraURL);
    }

    public String getTrackName() {
        return trackName;
    }

    /**
     * Clears the shared builder, lets GOAudioUtils.computeDuration append the formatted form of
     * trackDuration, and returns the builder's text as a new String.
     */
    public String getTrackDuration() {
        durationBuilder.setLength(0);
        return GOAudioUtils.computeDuration(durationBuilder, trackDuration).toString();
    }

    public long getTrackDurationAsLong() {
        return trackDuration;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getAlbumImageURL() {
        return albumImageUrl;
    }

    /**
     * Radio items get the full-size album image, or the artist image when the album one is null or
     * empty. All other items get the same thumbnail choice as getImageThumbnailURL. For example, a
     * non-radio item with an empty album thumbnail returns the artist thumbnail, even when that is
     * null.
     */
    public String getImageURL() {
        if (isLiveItem()) {
            return !TextUtils.isEmpty(albumImageUrl) ? albumImageUrl : artistImageUrl;
        }
        return !TextUtils.isEmpty(albumThumbnailUrl) ? albumThumbnailUrl : artistThumbnailUrl;
    }

    public String getImageThumbnailURL() {
        return !TextUtils.isEmpty(albumThumbnailUrl) ? albumThumbnailUrl : artistThumbnailUrl;
    }

    public String getAlbumThumbnailURL() {
        return albumThumbnailUrl;
    }

    public String getArtistImageURL() {
        return artistImageUrl;
    }

    public String getArtistThumbnailURL() {
        return artistThumbnailUrl;
    }

    public String getExtraURL() {
        return extraUrl;
    }

    public String getShareURL() {
        return shareUrl;
    }

    public void setShareURL(String shareURL) {
        this.shareUrl = shareURL;
    }

    public int getSessionId() {
        return sessionId;
    }

    public AudioType getAudioType() {
        return audioType;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public void setTrackName(String trackName) {
        this.trackName = trackName;
    }

    public void setTrackDuration(long trackDuration) {
        this.trackDuration = trackDuration;
    }

    public void setTrackUrl(String trackUrl) {
        this.trackUrl = trackUrl;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setAlbumImageURL(String albumImageURL) {
        this.albumImageUrl = albumImageURL;
    }

    public void setAlbumThumbnailURL(String albumThumbnailURL) {
        this.albumThumbnailUrl = albumThumbnailURL;
    }

    public void setArtistImageURL(String artistImageURL) {
        this.artistImageUrl = artistImageURL;
    }

    public void setArtistThumbnailURL(String artistThumbnailURL) {
        this.artistThumbnailUrl = artistThumbnailURL;
    }

    public long getTrackId() {
        return trackId;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    @Override
    public String toString() {
        // Locale.US keeps the %d output of the session id the same whatever the device locale.
        return String.format(Locale.US, "sessionId:%d - mAudioType:%s - mArtistName: %s - albumName_: %s - trackName: %s", sessionId, audioType.toString(), artistName, albumName, trackName);
    }

    /**
     * Radio-type items count as live, and this decides which image size getImageURL returns.
     */
    public boolean isLiveItem() {
        return audioType.isRadio();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes is the wire format that the private constructor reads back, so
        // keep the two methods in step.
        out.writeInt(sessionId);
        out.writeLong(trackId);
        out.writeString(trackName);
        out.writeString(trackUrl);
        out.writeLong(trackDuration);
        out.writeString(albumName);
        out.writeString(artistName);
        out.writeString(albumImageUrl);
        out.writeString(albumThumbnailUrl);
        out.writeString(artistImageUrl);
        out.writeString(artistThumbnailUrl);
        out.writeString(extraUrl);
        out.writeSerializable(audioType);
        out.writeInt(state);
        out.writeLong(albumId);
        out.writeString(shareUrl);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public long getAlbumId() {
        return albumId;
    }

}
