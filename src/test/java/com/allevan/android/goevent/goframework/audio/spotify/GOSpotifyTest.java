/*
 * Checks how GOSpotify classifies Spotify links and the Web API path it builds for them, for both
 * spotify: URIs and open.spotify.com links.
 */
package com.allevan.android.goevent.goframework.audio.spotify;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GOSpotifyTest {

    @Test
    public void classifiesSpotifyLinksAndMakesTheirApiPaths() {
        assertTrue(GOSpotify.isPlaylistUrl("spotify:user:festival:playlist:4aW1"));
        assertTrue(GOSpotify.isPlaylistUrl("https://open.spotify.com/user/festival/playlist/4aW1?si=z"));
        // The ?si=z query is dropped, and a user playlist link keeps its user as users/festival.
        assertEquals("users/festival/playlists/4aW1/tracks", GOSpotify.getApiPath("https://open.spotify.com/user/festival/playlist/4aW1?si=z"));
        // Without a user part the path starts at playlists.
        assertEquals("playlists/4aW1/tracks", GOSpotify.getApiPath("spotify:playlist:4aW1"));
        assertTrue(GOSpotify.isAlbumUrl("https://open.spotify.com/album/6x"));
        assertEquals("albums/6x", GOSpotify.getApiPath("spotify:album:6x"));
        assertTrue(GOSpotify.isArtistUrl("spotify:artist:0k"));
        // Artist links map to top tracks, with country=FR added.
        assertEquals("artists/0k/top-tracks?country=FR", GOSpotify.getApiPath("https://open.spotify.com/artist/0k"));
        assertTrue(GOSpotify.isTrackUrl("https://open.spotify.com/track/7q"));
        assertEquals("tracks/7q", GOSpotify.getApiPath("spotify:track:7q"));

        // A link of another kind, a spotify.com page that is not a track, and null all give false;
        // null gives no exception.
        assertFalse(GOSpotify.isPlaylistUrl("https://open.spotify.com/album/6x"));
        assertFalse(GOSpotify.isTrackUrl("https://www.spotify.com/fr/premium/"));
        assertFalse(GOSpotify.isPlaylistUrl(null));
        // A non-Spotify link has no API path, so getApiPath returns null.
        assertNull(GOSpotify.getApiPath("https://www.deezer.com/playlist/1234"));
    }
}
