/*
 * Robolectric tests of DeezerUtils: how Deezer web URLs are classified and turned into API request
 * paths, and how an album JSON with no track list is handled. The first test walks playlist,
 * album, artist, radio, genre mix and artist radio URLs, then a URL of another service and an
 * unsupported Deezer page. The second checks that building items from an album without a tracks
 * key leaves the output list empty.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.deezer;

import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DeezerUtilsTest {

    @Test
    public void classifiesDeezerUrlsAndMakesTheirApiPaths() {
        // A locale segment and a query string surround the id; neither disturbs the parsing, which
        // still yields 1234.
        String playlist = "https://www.deezer.com/fr/playlist/1234?utm=x";
        assertTrue(DeezerUtils.isPlaylistUrl(playlist));
        assertFalse(DeezerUtils.isAlbumUrl(playlist));
        assertEquals(1234, DeezerUtils.getPlaylistId(playlist));
        assertEquals("playlist/1234/tracks", DeezerUtils.getDeezerRequestFromUrl(playlist));
        // An album maps to its bare path with no /tracks suffix, as the album JSON embeds its
        // tracks.
        assertEquals("album/302127", DeezerUtils.getDeezerRequestFromUrl("http://www.deezer.com/album/302127"));
        assertTrue(DeezerUtils.isTopArtistUrl("https://www.deezer.com/artist/27"));
        assertEquals("artist/27/top", DeezerUtils.getDeezerRequestFromUrl("https://www.deezer.com/artist/27"));

        // Radios: by radio, artist or genre id.
        assertTrue(DeezerUtils.isRadioUrl("https://www.deezer.com/radio/radio-30771"));
        // The radio id is the number after radio- in the last segment: radio-30771 gives 30771.
        assertEquals(30771, DeezerUtils.getRadioId("https://www.deezer.com/radio/radio-30771"));
        assertEquals("radio/30771/tracks", DeezerUtils.getDeezerRequestFromUrl("https://www.deezer.com/radio/radio-30771"));
        // A genre mix resolves to a radio with the genre's id, so its tracks are fetched from
        // radio/113/tracks.
        assertEquals(113, DeezerUtils.getRadioId("https://www.deezer.com/mixes/genre/113"));
        assertEquals("radio/113/tracks", DeezerUtils.getDeezerRequestFromUrl("https://www.deezer.com/mixes/genre/113"));
        assertTrue(DeezerUtils.isRadioArtistUrl("https://www.deezer.com/radio/artist-27"));
        assertEquals(27, DeezerUtils.getRadioId("https://www.deezer.com/radio/artist-27"));
        // For an artist radio, the general and the artist-specific id lookups both return the
        // artist's id 27.
        assertEquals(27, DeezerUtils.getArtistRadioId("https://www.deezer.com/radio/artist-27"));

        assertTrue(DeezerUtils.isDeezerUrl(null));
        assertFalse(DeezerUtils.isDeezerUrl("https://soundcloud.com/nova-drift"));
        // A URL that is not a radio gives -1 rather than an exception.
        assertEquals(-1, DeezerUtils.getRadioId("https://www.deezer.com/playlist/1234"));
        try {
            // A profile page matches none of the known kinds, so building a request path throws
            // IllegalArgumentException.
            DeezerUtils.getDeezerRequestFromUrl("https://www.deezer.com/profile/5");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void anAlbumWithoutTracksGivesNoItems() throws Exception {
        ArrayList<GOAudioTrackItem> items = new ArrayList<>();
        // The album JSON has no tracks key at all; the call must neither throw nor add items.
        DeezerUtils.computePlaylistJSONTracks(RuntimeEnvironment.getApplication(), "https://www.deezer.com/album/9",
                new JSONObject("{\"id\": 9, \"title\": \"Night\", \"available\": true}"), true, items);
        assertTrue(items.isEmpty());
    }
}
