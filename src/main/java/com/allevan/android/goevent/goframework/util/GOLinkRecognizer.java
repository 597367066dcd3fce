/*
 * Classifies link strings into a LinkType and turns an already classified link into an Intent,
 * which is wrapped with the link and type in a LinkHolder or attached to a LinkItem. getLinkType
 * tests the string against static regexes in a fixed order and returns the first hit. Unmatched
 * links become WEBSITE the first time and OTHER_WEBSITE afterwards; an instance flag tracks this
 * and reset() clears it. getFastAudioLinkType is a substring-only check limited to Deezer,
 * SoundCloud and Spotify. The static getItem and getIntentHolder build the matching player, mail,
 * dial or view intent.
 */
package com.allevan.android.goevent.goframework.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.widget.item.LinkItem;
import com.allevan.android.goevent.goframework.GOBlurModalOneFragmentActivity;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.modules.base.audio.player.AudioPlayerFullFragment;
import com.allevan.android.goevent.modules.base.audio.streamingservice.deezer.DeezerUtils;

import greendroid.widget.item.Item;

import java.util.regex.Pattern;

/**
 * Helpers to recognize a link to its type using regex.
 *
 */
public class GOLinkRecognizer {
	
	/**
	 * Plain substrings for getFastAudioLinkType, which tests them with contains(), so any string
	 * holding the text qualifies.
	 */
	public static final String SPOTIFY_LINK = "spotify";
    public static final String SOUNDCLOUC_LINK = "soundcloud";
    public static final String DEEZER_LINK = "deezer";

	/**
	 * Each pattern is applied with matches(), which must cover the whole input, hence the leading
	 * and trailing .*. Matching is case-sensitive, so "Twitter" with a capital T does not hit this
	 * pattern.
	 */
	private static Pattern twitterPattern = Pattern.compile(".*twitter.*");

	private static Pattern facebookPattern = Pattern.compile(".*facebook.*");

	private static Pattern instagramPattern = Pattern.compile(".*instagram.*");

	private static Pattern mySpacePattern = Pattern.compile(".*myspace.*");

	private static Pattern dailymotionPattern = Pattern.compile(".*dailymotion.*");

	private static Pattern vimeoPattern = Pattern.compile(".*vimeo.*");

	private static Pattern youtubePattern = Pattern.compile(".*(youtube|youtu\\.be).*");

	private static Pattern soundcloudPattern = Pattern.compile(".*soundcloud.*");

	private static Pattern deezerPattern = Pattern.compile(".*deezer.*");

	/**
	 * Narrower than spotifyPattern: it accepts only URI-style or spotify.com links to a track,
	 * artist, album or playlist, optionally under a user segment, e.g.
	 * spotify:user:abc:playlist:xyz or spotify.com/user/abc/playlist/xyz.
	 */
	private static Pattern spotifyUrlPattern = Pattern.compile("(spotify:(track|artist|album|(user:.+:)?playlist):.+)|(.*spotify\\.com/(track|artist|album|(user/.+/)?playlist)/.+)");

	private static Pattern spotifyPattern = Pattern.compile("(spotify:.+)|(.*spotify.*)");

	private static Pattern arteLivePattern = Pattern.compile(".*arte\\.tv.*");

	/**
	 * Matches the domain in the pattern or any link whose path contains /manifestation/, whatever
	 * its host.
	 */
	private static Pattern fnacSpectaclesPattern = Pattern.compile(".*(fnacspectacles\\.com|/manifestation/).*");

	/**
	 * An optional leading + followed by digits, dots, hyphens and whitespace only, e.g. "+1
	 * 23.45-67".
	 */
	private static Pattern telPattern = Pattern.compile("\\+?[\\d\\.\\-\\s]*");

	/**
	 * Local part, @, domain, then a final part of 2 to 4 letters; an address whose final part has
	 * 5 or more letters does not match and falls through to the later checks.
	 */
	private static Pattern mailPattern = Pattern.compile("[A-Z0-9a-z\\._%\\+\\-]+@[A-Za-z0-9\\.\\-]+\\.[A-Za-z]{2,4}");

	/**
	 * getLinkType reports links matching this pattern as UNKNOWN, so they never take the WEBSITE
	 * slot.
	 */
	private static Pattern itunesPattern = Pattern.compile(".*itunes\\.apple\\.com.*");
	private static Pattern bandcampPattern = Pattern.compile(".*bandcamp.*");
	private static Pattern bandpagePattern = Pattern.compile(".*bandpage.*");
	private static Pattern beatportPattern = Pattern.compile(".*beatport.*");
	private static Pattern cultureboxPattern = Pattern.compile(".*culturebox.francetvinfo.fr.*");
	private static Pattern lastfmPattern = Pattern.compile(".*last.fm.*");
	private static Pattern mixcloudPattern = Pattern.compile(".*mixcloud.*");
	private static Pattern musicbrainzPattern = Pattern.compile(".*musicbrainz.*");
	private static Pattern napsterPattern = Pattern.compile(".*napster.*");
	private static Pattern openauraPattern = Pattern.compile(".*openaura.*");
	private static Pattern pandoraPattern = Pattern.compile(".*pandora.*");
	private static Pattern redbullMusicAcademyPattern = Pattern.compile(".*redbullmusicacademy.*");
	private static Pattern residentAdvisorPattern = Pattern.compile(".*residentadvisor.*");
	private static Pattern vevoPattern = Pattern.compile(".*vevo.*");
	private static Pattern wikipediaPattern = Pattern.compile(".*wikipedia.*");

	/**
	 * True once getLinkType has returned WEBSITE, and it stays set until reset(); sharing one
	 * instance across unrelated link lists carries the flag over.
	 */
	private boolean websiteSeen;


	/**
     * Define the type of Link
     */
	public enum LinkType {
		UNKNOWN, TWITTER, FACEBOOK, INSTAGRAM, MY_SPACE, DAILYMOTION, VIMEO, YOUTUBE, WEBSITE, OTHER_WEBSITE, SOUNDCLOUD, DEEZER, SPOTIFY, ARTE_LIVE_WEB, TEL, MAIL
		, BANDCAMP
		, BANDPAGE
		, BEATPORT
		, CULTUREBOX
		, LASTFM
		, MIXCLOUD
		, MUSICBRAINZ
		, NAPSTER
		, OPENAURA
		, PANDORA
		, REDBULLMUSICACADEMY
		, RESIDENTADVISOR
		, VEVO
		, WIKIPEDIA
		, RDIO
	}
	
	/**
	 * Get the link type. The first unrecognized link is a WEBSITE, the following ones OTHER_WEBSITE.
	 * 
	 * @param link The link to recognize
	 * @return The type of the link
	 */
	public LinkType getLinkType(CharSequence link) {
		// Null or empty input returns UNKNOWN without touching websiteSeen.
		if(TextUtils.isEmpty(link)) {
			return LinkType.UNKNOWN;
		} else if (youtubePattern.matcher(link).matches()) {
			return LinkType.YOUTUBE;
		} else if (vimeoPattern.matcher(link).matches()) {
			return LinkType.VIMEO;
		} else if (dailymotionPattern.matcher(link).matches()) {
			return LinkType.DAILYMOTION;
		} else if (twitterPattern.matcher(link).matches()) {
			return LinkType.TWITTER;
		} else if (facebookPattern.matcher(link).matches()) {
			return LinkType.FACEBOOK;
		} else if (instagramPattern.matcher(link).matches()) {
			return LinkType.INSTAGRAM;
		} else if (mySpacePattern.matcher(link).matches()) {
			return LinkType.MY_SPACE;
		} else if (soundcloudPattern.matcher(link).matches()) {
			return LinkType.SOUNDCLOUD;
		} else if(deezerPattern.matcher(link).matches()) {
            return LinkType.DEEZER;
        } else if (spotifyPattern.matcher(link).matches()) {
			// A spotify mention that is not a track, artist, album or playlist link, such as a
			// bare spotify.com page, returns UNKNOWN rather than falling through to WEBSITE.
			if(spotifyUrlPattern.matcher(link).matches()) {
				return LinkType.SPOTIFY;
			} else {
				return LinkType.UNKNOWN;
			}
		} else if(arteLivePattern.matcher(link).matches()){
			return LinkType.ARTE_LIVE_WEB;
		} else if (telPattern.matcher(link).matches()) {
			return LinkType.TEL;
		} else if (mailPattern.matcher(link).matches()) {
			return LinkType.MAIL;
		}else if (itunesPattern.matcher(link).matches()) {
			return LinkType.UNKNOWN;
		}else if (bandcampPattern.matcher(link).matches()) {
			return LinkType.BANDCAMP;
		}else if (bandpagePattern.matcher(link).matches()) {
			return LinkType.BANDPAGE;
		}else if (beatportPattern.matcher(link).matches()) {
			return LinkType.BEATPORT;
		}else if (cultureboxPattern.matcher(link).matches()) {
			return LinkType.CULTUREBOX;
		}else if (lastfmPattern.matcher(link).matches()) {
			return LinkType.LASTFM;
		}else if (mixcloudPattern.matcher(link).matches()) {
			return LinkType.MIXCLOUD;
		}else if (musicbrainzPattern.matcher(link).matches()) {
			return LinkType.MUSICBRAINZ;
		}else if (napsterPattern.matcher(link).matches()) {
			return LinkType.NAPSTER;
		}else if (openauraPattern.matcher(link).matches()) {
			return LinkType.OPENAURA;
		}else if (pandoraPattern.matcher(link).matches()) {
			return LinkType.PANDORA;
		}else if (redbullMusicAcademyPattern.matcher(link).matches()) {
			return LinkType.REDBULLMUSICACADEMY;
		}else if (residentAdvisorPattern.matcher(link).matches()) {
			return LinkType.RESIDENTADVISOR;
		}else if (vevoPattern.matcher(link).matches()) {
			return LinkType.VEVO;
		}else if (wikipediaPattern.matcher(link).matches()) {
			return LinkType.WIKIPEDIA;
		}else if (!websiteSeen) {
			websiteSeen = true;
			return LinkType.WEBSITE;
		} else {
			return LinkType.OTHER_WEBSITE;
		}
	}

	/**
	 * Get the type of the audio link. (Faster than {@link #getLinkType(CharSequence)} method as it only checks for substrings)
	 * @param address The audio link
	 * @return The audio type of the link, or UNKNOWN
	 */
	public LinkType getFastAudioLinkType(String address) {
		if (TextUtils.isEmpty(address)) {
			return LinkType.UNKNOWN;
		} else if (!TextUtils.isEmpty("YOUR_DEEZER_APP_ID") && address.contains(GOLinkRecognizer.DEEZER_LINK)) {
			return LinkType.DEEZER;
		} else if (!TextUtils.isEmpty("YOUR_SOUNDCLOUD_CLIENT_ID") && address.contains(GOLinkRecognizer.SOUNDCLOUC_LINK)) {
			return LinkType.SOUNDCLOUD;
		} else if (address.contains(GOLinkRecognizer.SPOTIFY_LINK)) {
			return LinkType.SPOTIFY;
		} else {
			return LinkType.UNKNOWN;
		}
	}
	
	/**
	 * Check if a link is an Fnac Spectacles one.
	 * 
	 * @param link The link to check
	 * @return true if the link is a Fnac Spectacles one
	 */
	public static boolean isFnacSpectaclesUrl(CharSequence link) {
		// link must be non-null, since Pattern.matcher throws NullPointerException on null.
		return fnacSpectaclesPattern.matcher(link).matches();
	}
	
	/**
	 * Reset internal state. Useful to reset the behavior when associating an url to a type.
	 */
	public void reset() {
		// Call before classifying a new set of links so that the next unrecognized one is WEBSITE
		// again.
		websiteSeen = false;
	}
	
	/**
	 * Holder for link, intent and type.
	 *
	 */
	public static class LinkHolder {
		/**
		 * The caller's original link, not the rewritten URL the intent was built from.
		 */
		public String link;
		public Intent intent;
		public LinkType type;
	}

	public static Item getItem(Context context, LinkType type, String link, String iconName, final String labelName)
	{
		Item item = null;
		// Returns null when the link or label is empty or the icon name is null. Otherwise
		// getIntentHolder receives the same non-empty link and label, so the tag is a non-null
		// holder.
		if (!TextUtils.isEmpty(link) && iconName != null && !TextUtils.isEmpty(labelName)) {

			item = new LinkItem(labelName, iconName);

			item.setTag(getIntentHolder(context, type, link, labelName));
		}
		return item;
	}

	public static LinkHolder getIntentHolder(Context context, LinkType type, String link, String labelName) {
		Intent intent = null;

		// type must be non-null because switching on a null enum throws NullPointerException. An
		// empty link or label yields null instead of a holder.
		if (!TextUtils.isEmpty(link) && !TextUtils.isEmpty(labelName)) {
			String intentUrl = link;
			// Normalizes the link into intentUrl first; every intent branch below reads intentUrl,
			// so this step must come before them.
			switch(type) {
				case SPOTIFY:
				case MAIL:
					break;
				case TEL:
					// Strips dots and hyphens but keeps inner spaces, e.g. " 01.23-45 67 " becomes
					// "tel:012345 67".
					intentUrl = "tel:" + link.trim().replaceAll("\\.", "").replaceAll("-", "");
					break;
				default:
					if(!intentUrl.startsWith("http://") && !intentUrl.startsWith("https://")) {
						intentUrl = "http://" + link;
					}
					break;
			}

			// The three audio types open AudioPlayerFullFragment in the blurred modal activity,
			// passing not-playing, the audio type, the URL and a no-analytics flag. SoundCloud and
			// Deezer do this only when their configured id is non-empty; otherwise they reach the
			// ACTION_VIEW branch.
			if (type == LinkType.SOUNDCLOUD && !TextUtils.isEmpty("YOUR_SOUNDCLOUD_CLIENT_ID")) {
				Bundle b = new Bundle();
				b.putBoolean("com.allevan.android.goevent.args.PLAYING", false);
				b.putSerializable("com.allevan.android.goevent.args.AUDIO_TYPE", GOAudioConstants.AudioType.AudioTypeSoundcloud);
				b.putString("com.allevan.android.goevent.args.AUDIO_URL", intentUrl);
				b.putBoolean("com.allevan.android.goevent.goframework.args.NO_ANALYTICS", true);
				intent = FeatureHelper.createModalFragmentActivity(context, GOBlurModalOneFragmentActivity.class, AudioPlayerFullFragment.class, b);
				intent.putExtra("com.allevan.android.goevent.gcframework.extra.BLUR_BACKGROUND", true);
			} else if (type == LinkType.DEEZER && !TextUtils.isEmpty("YOUR_DEEZER_APP_ID")) {
                Bundle b = new Bundle();
                b.putBoolean("com.allevan.android.goevent.args.PLAYING", false);
                // The Deezer audio type comes from the original link: radio, then artist radio,
                // with playlist as the default.
                if(DeezerUtils.isRadioUrl(link)) {
                    b.putSerializable("com.allevan.android.goevent.args.AUDIO_TYPE", GOAudioConstants.AudioType.AudioTypeDeezerLive);
                } else if(DeezerUtils.isRadioArtistUrl(link)) {
                    b.putSerializable("com.allevan.android.goevent.args.AUDIO_TYPE", GOAudioConstants.AudioType.AudioTypeDeezerArtistLive);
                } else {
                    b.putSerializable("com.allevan.android.goevent.args.AUDIO_TYPE", GOAudioConstants.AudioType.AudioTypeDeezerPlaylist);
                }
                b.putString("com.allevan.android.goevent.args.AUDIO_URL", intentUrl);
                b.putBoolean("com.allevan.android.goevent.goframework.args.NO_ANALYTICS", true);
                intent = FeatureHelper.createModalFragmentActivity(context, GOBlurModalOneFragmentActivity.class, AudioPlayerFullFragment.class, b);
                intent.putExtra("com.allevan.android.goevent.gcframework.extra.BLUR_BACKGROUND", true);
            } else if (type == LinkType.SPOTIFY) {
				Bundle b = new Bundle();
				b.putBoolean("com.allevan.android.goevent.args.PLAYING", false);
				b.putSerializable("com.allevan.android.goevent.args.AUDIO_TYPE", GOAudioConstants.AudioType.AudioTypeSpotify);
				b.putString("com.allevan.android.goevent.args.AUDIO_URL", intentUrl);
				b.putBoolean("com.allevan.android.goevent.goframework.args.NO_ANALYTICS", true);
				intent = FeatureHelper.createModalFragmentActivity(context, GOBlurModalOneFragmentActivity.class, AudioPlayerFullFragment.class, b);
				intent.putExtra("com.allevan.android.goevent.gcframework.extra.BLUR_BACKGROUND", true);
            } else if (type == LinkType.MAIL) {
				// Puts the address in EXTRA_EMAIL as a one-element array; intentUrl is the
				// unmodified link here because MAIL skips normalization.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] {intentUrl});
			}  else if (type == LinkType.TEL) {
				// ACTION_DIAL with the tel: URI fills in the dialer without placing the call.
				intent = new Intent(Intent.ACTION_DIAL, Uri.parse(intentUrl));
			}else {
				// Every remaining type, including WEBSITE, OTHER_WEBSITE and UNKNOWN, opens the
				// http-prefixed URL with ACTION_VIEW.
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
			}
			LinkHolder holder = new LinkHolder();
			holder.intent = intent;
			holder.link = link;
			holder.type = type;
			return holder;
		}
		return null;
	}
}
