/*
 * Turns a podcast RSS feed into playable tracks in a single pull-parser pass. Tags inside an item
 * element fill that episode, and tags outside it fill the podcast-level title, author and image.
 * An episode is kept only when its enclosure gave a URL. After parsing, each kept episode gets the
 * podcast title as its album, takes the podcast author and image wherever it has none, and uses
 * its image as the thumbnail.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.custom;

import android.text.TextUtils;
import android.util.Xml;

import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.modules.base.audio.AbstractAudioPlaylistService;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;

/**
 * Syncing service of a podcasts list: the URL is a podcast's RSS feed, whose items (episodes) with an audio
 * enclosure are the tracks; the podcast's title is their album, its author and image fill in what an episode
 * lacks.
 */
public class PodcastsService extends AbstractAudioPlaylistService {

    public PodcastsService() {
        super(PodcastsService.class.getSimpleName());
    }

    @Override
    public ArrayList<GOAudioTrackItem> getGCAudioTrackItems(String url) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(download(url, null)));

        ArrayList<GOAudioTrackItem> items = new ArrayList<>();
        String podcastTitle = null;
        String podcastAuthor = null;
        String podcastImage = null;
        GOAudioTrackItem item = null;
        // The loop stops at END_DOCUMENT; a nextText call inside a case moves the parser to that
        // element's end tag.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Closing an item ends the current episode. This check comes before the START_TAG
            // filter because the event here is an end tag.
            if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                if (!TextUtils.isEmpty(item.getTrackUrl())) {
                    items.add(item);
                }
                item = null;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "item":
                    item = new GOAudioTrackItem(GOAudioConstants.AudioType.AudioTypePlaylist, url);
                    break;
                case "title":
                    if (item != null) {
                        item.setTrackName(parser.nextText());
                    } else if (podcastTitle == null) {
                        podcastTitle = parser.nextText();
                    }
                    break;
                case "itunes:author":
                    if (item != null) {
                        item.setArtistName(parser.nextText());
                    } else {
                        // Unlike the title, a later podcast-level author overwrites an earlier
                        // one.
                        podcastAuthor = parser.nextText();
                    }
                    break;
                case "itunes:image":
                    if (item != null) {
                        // The image URL is the href attribute, not text, so the parser stays on
                        // the start tag.
                        item.setAlbumImageURL(parser.getAttributeValue(null, "href"));
                    } else {
                        podcastImage = parser.getAttributeValue(null, "href");
                    }
                    break;
                case "enclosure":
                    if (item != null) {
                        item.setTrackUrl(parser.getAttributeValue(null, "url"));
                    }
                    break;
                case "itunes:duration":
                    if (item != null) {
                        item.setTrackDuration(parseDuration(parser.nextText()));
                    }
                    break;
                case "link":
                    if (item != null) {
                        item.setShareURL(parser.nextText());
                    }
                    break;
                default:
                    break;
            }
        }

        // The episode's own values win, and the podcast's values fill only nulls; the album is the
        // exception and is always the podcast title, which is null when the feed has none.
        for (GOAudioTrackItem episode : items) {
            episode.setAlbumName(podcastTitle);
            if (episode.getArtistName() == null) {
                episode.setArtistName(podcastAuthor);
            }
            if (episode.getAlbumImageURL() == null) {
                episode.setAlbumImageURL(podcastImage);
            }
            episode.setAlbumThumbnailURL(episode.getAlbumImageURL());
        }
        return items;
    }

    /** "h:mm:ss", "mm:ss" or seconds, in ms; 0 when unreadable. */
    private static long parseDuration(String text) {
        long seconds = 0;
        try {
            // Each colon-separated part multiplies the total so far by 60: "1:02:03" gives
            // ((1*60)+2)*60+3 = 3723 s, returned as 3723000 ms, and "90" gives 90000.
            for (String part : text.trim().split(":")) {
                seconds = seconds * 60 + Long.parseLong(part);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds * 1000;
    }
}
