package com.allevan.android.goevent.goframework.audio;

/**
 * Constants of the audio player.
 */
public class GOAudioConstants {

    /**
     * What an audio URL points to: a radio (a live stream, or a Deezer mix played track after track) or a list of
     * tracks from a streaming service or a podcasts feed.
     */
    public enum AudioType {
        AudioTypeUnknown,
        AudioTypeLive,
        AudioTypePlaylist,
        AudioTypeSoundcloud,
        AudioTypeDeezerPlaylist,
        AudioTypeDeezerLive,
        AudioTypeDeezerArtistLive,
        AudioTypeSpotify;

        /** True for the radios, which play at once and cannot pause. */
        public boolean isRadio() {
            // Every other type, AudioTypeUnknown included, counts as a list of tracks.
            return this == AudioTypeLive || this == AudioTypeDeezerLive || this == AudioTypeDeezerArtistLive;
        }
    }
}
