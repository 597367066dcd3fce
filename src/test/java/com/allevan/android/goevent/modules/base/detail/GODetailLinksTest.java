/*
 * Robolectric test of the links on a detail screen. It opens two objects through the
 * GODetailFragmentTest helpers and finds their links among the list's header views. It then checks
 * that a Deezer or SoundCloud link starts the full audio player with the right audio type and URL,
 * while a plain web link starts a view intent. The local server rule answers the screens' photo
 * requests.
 */
package com.allevan.android.goevent.modules.base.detail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.gcframework.widget.item.LinkItem;
import com.allevan.android.goevent.goframework.GOBlurModalOneFragmentActivity;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants.AudioType;
import com.allevan.android.goevent.modules.base.audio.AudioTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GODetailLinksTest {

    @Rule
    public AudioTestSupport.LocalServer photos = new AudioTestSupport.LocalServer();

    /**
     * Only header views are scanned, and only those that are link item views count; each is a
     * TextView whose text is the link's label.
     */
    private static List<TextView> links(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        List<TextView> links = new ArrayList<>();
        for (int i = 0; i < list.getHeaderViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row instanceof LinkItem.LinkItemView) {
                links.add((TextView) row);
            }
        }
        return links;
    }

    @Test
    public void linksOfADetailScreenOpenThePlayerOrThePage() {
        // Opens type 2, id 1 through the shared helper, whose loaders have already run.
        Activity artist = GODetailFragmentTest.openDetail(2, 1);
        List<TextView> links = links(artist);
        assertEquals("Listen", links.get(0).getText().toString());
        assertEquals("lanterns.example", links.get(1).getText().toString());

        // The Deezer playlist opens in the full player, over the screen.
        links.get(0).performClick();
        Intent player = shadowOf(artist).getNextStartedActivity();
        assertEquals(GOBlurModalOneFragmentActivity.class.getName(), player.getComponent().getClassName());
        // The fragment arguments carry the audio type and the playlist URL that the full player
        // loads.
        assertEquals(AudioType.AudioTypeDeezerPlaylist, player.getBundleExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_ARGS).getSerializable("com.allevan.android.goevent.args.AUDIO_TYPE"));
        assertEquals("https://www.deezer.com/playlist/1234", player.getBundleExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_ARGS).getString("com.allevan.android.goevent.args.AUDIO_URL"));

        // The second link is a web page; its label omits the scheme, while the started intent's
        // data holds the full https URL.
        links.get(1).performClick();
        Intent page = shadowOf(artist).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://lanterns.example", page.getDataString());

        // A SoundCloud page too plays in the full player.
        Activity soundcloud = GODetailFragmentTest.openDetail(2, 2);
        // The first link of this second object points to SoundCloud and, like the Deezer one, goes
        // to the player.
        links(soundcloud).get(0).performClick();
        assertEquals(AudioType.AudioTypeSoundcloud, shadowOf(soundcloud).getNextStartedActivity()
                .getBundleExtra(GCOneFragmentActivity.EXTRA_FRAGMENT_ARGS).getSerializable("com.allevan.android.goevent.args.AUDIO_TYPE"));
    }
}
