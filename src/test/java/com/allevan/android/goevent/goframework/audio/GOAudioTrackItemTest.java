/*
 * Round-trips a GOAudioTrackItem through a Parcel and checks that each field set, the session id
 * and the audio type come back the same.
 */
package com.allevan.android.goevent.goframework.audio;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GOAudioTrackItemTest {

    @Test
    public void keepsEveryFieldAcrossAParcel() {
        GOAudioTrackItem item = new GOAudioTrackItem(GOAudioConstants.AudioType.AudioTypeDeezerLive, "https://www.deezer.com/mixes/genre/113");
        item.setTrackName("Lights");
        // 215000 ms is 215 s, which getTrackDuration shows as 3:35 (3 × 60 + 35).
        item.setTrackDuration(215000);
        item.setAlbumId(302127);
        item.setShareURL("https://www.deezer.com/track/3135556");
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start so createFromParcel reads what writeToParcel wrote.
        parcel.setDataPosition(0);
        GOAudioTrackItem copy = GOAudioTrackItem.CREATOR.createFromParcel(parcel);
        assertEquals("Lights", copy.getTrackName());
        assertEquals("3:35", copy.getTrackDuration());
        // The session id is never set here, so this checks that the item's own id is carried
        // across.
        assertEquals(item.getSessionId(), copy.getSessionId());
        assertEquals(GOAudioConstants.AudioType.AudioTypeDeezerLive, copy.getAudioType());
        assertEquals(302127, copy.getAlbumId());
        assertEquals("https://www.deezer.com/track/3135556", copy.getShareURL());
    }
}
