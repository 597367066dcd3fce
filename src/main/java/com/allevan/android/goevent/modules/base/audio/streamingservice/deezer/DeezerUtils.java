/*
 * Turns Deezer web URLs into API request paths, and Deezer JSON or SDK objects into
 * GOAudioTrackItem entries and a user Bundle. Each URL check first matches deezerUrlPattern to cut
 * out the path between the host and any query. It then matches that path against one kind-specific
 * pattern. getDeezerRequestFromUrl tries artist, playlist, album and radio in that order and
 * builds its result in the shared URL_DEEZER_BUILDER. Track conversion first sets a preview URL
 * with a fixed 30-second duration, then lets a full stream URL and its own duration replace it.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.deezer;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.deezer.sdk.model.Album;
import com.deezer.sdk.model.Artist;
import com.deezer.sdk.model.Track;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.modules.base.audio.AudioPlayerException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeezerUtils {

	/**
	 * Error code carried by the AudioPlayerException thrown when an album's JSON has a tracks
	 * object but is not marked available.
	 */
	public static final int ALBUM_NOT_AVAILABLE = 900;
	
	public static final String NB_ITEMS = "nb_items";
	public static final int DEFAULT_NB_ITEMS = 150;
	public static final String TOP = "top";
	public static final String TRACKS = "tracks";
	public static final String RADIO_RADIO_TYPE = "radio";

	/**
	 * Length in seconds given to preview tracks; callers multiply by 1000 to store milliseconds,
	 * so each preview gets 30000.
	 */
	public static final int TRACK_PREVIEW_DURATION = 30;

	/**
	 * Appends a size query to an image URL, so a picture URL u becomes u?size=big for the large
	 * image while the unmodified u is kept as the thumbnail.
	 */
	public static final String LARGE_IMAGE_URL_FORMAT = "%s?size=big";

	/**
	 * Group 1 is the path after .deezer.com/ up to the first question mark, and group 2 is the
	 * rest: for fr/playlist/123?x=1 after the host, they are fr/playlist/123 and ?x=1.
	 */
	private static final Pattern deezerUrlPattern = Pattern.compile(".*\\.deezer\\.com/([^\\?]*)(.*)");
	private static final Pattern playlistUrlPattern = Pattern.compile("([^/]*/)*(playlist/(\\d+))\\??.*");
	private static final Pattern albumUrlPattern = Pattern.compile("([^/]*/)*(album/(\\d+))\\??.*");
	private static final Pattern artistUrlPattern = Pattern.compile("([^/]*/)*(artist/(\\d+))\\??.*");
	/**
	 * Accepts radio/ or mixes/ followed by radio-<id>, artist-<id> or genre/<id>; exactly one of
	 * groups 5, 7 and 9 is set, holding that id.
	 */
	private static final Pattern radioUrlPattern = Pattern.compile("([^/]*/)*(radio|mixes)/((radio-(\\d+))|(artist-(\\d+))|(genre/(\\d+)))\\??.*");
	
	private static final Pattern radioArtistUrlPattern = Pattern.compile("([^/]*/)*radio/artist-(\\d+)\\??.*");

	/**
	 * Returns true for a null or empty URL as well as for any URL matching deezerUrlPattern.
	 */
	public static boolean isDeezerUrl(String apiURL) {
		return (TextUtils.isEmpty(apiURL) || deezerUrlPattern.matcher(apiURL).matches());
	}

	public static boolean isPlaylistUrl(String apiURL) {
		if (!TextUtils.isEmpty(apiURL)) {
			Matcher matcher = deezerUrlPattern.matcher(apiURL);
			if (matcher.matches()) {
				// The kind pattern sees only group 1, so the host and query string never affect
				// the result.
				return playlistUrlPattern.matcher(matcher.group(1)).matches();
			}
		}
		return false;
	}

	public static boolean isAlbumUrl(String apiURL) {
		if (!TextUtils.isEmpty(apiURL)) {
			Matcher matcher = deezerUrlPattern.matcher(apiURL);
			if (matcher.matches()) {
				return albumUrlPattern.matcher(matcher.group(1)).matches();
			}
		}
		return false;
	}

	public static boolean isTopArtistUrl(String apiURL) {
		if (!TextUtils.isEmpty(apiURL)) {
			Matcher matcher = deezerUrlPattern.matcher(apiURL);
			if (matcher.matches()) {
				return artistUrlPattern.matcher(matcher.group(1)).matches();
			}
		}
		return false;
	}
	
	public static boolean isRadioUrl(String apiURL) {
		if (!TextUtils.isEmpty(apiURL)) {
			Matcher matcher = deezerUrlPattern.matcher(apiURL);
			if (matcher.matches()) {
				return radioUrlPattern.matcher(matcher.group(1)).matches();
			}
		}
		return false;
	}
	
	public static boolean isRadioArtistUrl(String apiURL) {
		if (!TextUtils.isEmpty(apiURL)) {
			Matcher matcher = deezerUrlPattern.matcher(apiURL);
			if (matcher.matches()) {
				return radioArtistUrlPattern.matcher(matcher.group(1)).matches();
			}
		}	
		return false;
	}
	
	/**
	 * Returns the radio, artist or genre id.
	 */
	public static int getRadioId(String url) {
		// Returns -1 for an empty or non-matching URL; mixes/genre/132 gives 132. Digits beyond
		// the int range make parseInt throw NumberFormatException.
		if (!TextUtils.isEmpty(url)) {
			Matcher matcher = deezerUrlPattern.matcher(url);
			if (matcher.matches()) {
				matcher = radioUrlPattern.matcher(matcher.group(1));
				if (matcher.matches()) {
					// Group 5 is the radio id, group 7 the artist id, group 9 the genre id.
					String id = (matcher.group(5) != null ? matcher.group(5) : matcher.group(7) != null ? matcher.group(7) : matcher.group(9));
					return Integer.parseInt(id);
				}
			}
		}
		return -1;
	}
	
	public static int getPlaylistId(String url) {
		if (!TextUtils.isEmpty(url)) {
			Matcher matcher = deezerUrlPattern.matcher(url);
			if (matcher.matches()) {
				matcher = playlistUrlPattern.matcher(matcher.group(1));
				if (matcher.matches()) {
					return Integer.parseInt(matcher.group(3));
				}
			}
		}
		return -1;
	}
	
	public static int getArtistRadioId(String url) {
		if (!TextUtils.isEmpty(url)) {
			Matcher matcher = deezerUrlPattern.matcher(url);
			if (matcher.matches()) {
				matcher = radioArtistUrlPattern.matcher(matcher.group(1));
				if (matcher.matches()) {
					return Integer.parseInt(matcher.group(2));
				}
			}
		}
		return -1;
	}

	public static final String FALSE = "false";
	public static final String URL_SEPARATOR = "/";

	/**
	 * Shared across calls and cleared at the start of each getDeezerRequestFromUrl run; that
	 * method is synchronized so two callers cannot interleave appends to it.
	 */
	public static final StringBuilder URL_DEEZER_BUILDER = new StringBuilder();
	
	/*
	 * For artist urls, the request is redirected to the artist top tracks.
	 */

	public static synchronized String getDeezerRequestFromUrl(String apiURL) throws IllegalArgumentException {
		// Both an empty URL and one without the Deezer host throw the same
		// IllegalArgumentException, unlike isDeezerUrl, which accepts empty input.
		if (TextUtils.isEmpty(apiURL)) {
			throw new IllegalArgumentException("apiURL must match the deezer url pattern");
		}
		Matcher matcher = deezerUrlPattern.matcher(apiURL);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("apiURL must match the deezer url pattern");
		}
		URL_DEEZER_BUILDER.setLength(0);
		String url = matcher.group(1);
		matcher = artistUrlPattern.matcher(url);

		// Checked first, and every kind pattern allows leading segments, so playlist/5/artist/27
		// is treated as an artist and yields artist/27/top.
		if (matcher.matches()) {
			URL_DEEZER_BUILDER.append(matcher.group(2)).append(URL_SEPARATOR).append(DeezerUtils.TOP);
			return URL_DEEZER_BUILDER.toString();
		}

		matcher = playlistUrlPattern.matcher(url);
		if (matcher.matches()) {
			URL_DEEZER_BUILDER.append(matcher.group(2)).append(URL_SEPARATOR).append(DeezerUtils.TRACKS);
			return URL_DEEZER_BUILDER.toString();
		}

		matcher = albumUrlPattern.matcher(url);
		if (matcher.matches()) {
			// An album request is the bare album/<id> path with no suffix.
			URL_DEEZER_BUILDER.append(matcher.group(2));
			return URL_DEEZER_BUILDER.toString();
		}
		
		matcher = radioUrlPattern.matcher(url);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("apiURL must match the deezer url pattern");
		}
		// Artist radios and genre mixes also produce radio/<id>/tracks with the artist or genre
		// id, so mixes/genre/132 gives radio/132/tracks. getRadioId re-parses the full apiURL, and
		// any failure there becomes an IllegalArgumentException.
		try {
			int id = getRadioId(apiURL);
			URL_DEEZER_BUILDER.append(RADIO_RADIO_TYPE).append(URL_SEPARATOR).append(id).append(URL_SEPARATOR).append(DeezerUtils.TRACKS);
		} catch (Exception e) {
			throw new IllegalArgumentException("Malformed deezer URL");
		}

		return URL_DEEZER_BUILDER.toString();
	}

	public static String getDeezerMeUrl() {
		return "user/me";
	}

	public static final String EMAIL = "email";
	public static final String LASTNAME = "lastname";
	public static final String FIRSTNAME = "firstname";
	public static final String USERID = "id";
	public static final String STATUS = "status";
	public static final String OLD = "old";

	/**
	 * Appends one item per track entry to valuesArray without clearing it. For an album, obj is
	 * the album itself: tracks come from tracks.data and every item takes obj's title and cover.
	 * Otherwise tracks come from obj.data and each uses its own album object. A missing id, title
	 * or link throws JSONException mid-loop, leaving earlier items in valuesArray.
	 */
	public static final void computePlaylistJSONTracks(Context context, String apiURL, JSONObject obj, boolean isAlbum, ArrayList<GOAudioTrackItem> valuesArray) throws JSONException, AudioPlayerException {
		JSONArray result = new JSONArray();
		if (isAlbum) {
			JSONObject tracks = obj.optJSONObject(TRACKS);
			if (tracks != null) {
				// optBoolean gives false when available is absent, so such an album also throws
				// with code ALBUM_NOT_AVAILABLE.
				if (obj.optBoolean("available")) {
					result = tracks.getJSONArray("data");
				} else {
					throw new AudioPlayerException("Album not available", ALBUM_NOT_AVAILABLE, GOTextManager.from(context).getString(112), 
							GOTextManager.from(context).getString(101108));
				}
			}
		} else {
			result = obj.getJSONArray("data");
		}

		// An album without a "tracks" object adds no items.
		for (int i = 0; i < result.length(); i++) {
			JSONObject jsonObject = (JSONObject) result.get(i);

			JSONObject artistObject = jsonObject.optJSONObject("artist");
			JSONObject albumObject = isAlbum ? obj : jsonObject.optJSONObject("album");
			GOAudioTrackItem item = new GOAudioTrackItem(GOAudioConstants.AudioType.AudioTypeDeezerPlaylist, apiURL);

			item.setTrackId(jsonObject.getLong("id"));
			item.setTrackName(jsonObject.getString("title"));
			item.setShareURL(jsonObject.getString("link"));

			// Artist and album details are optional: without a name or title nothing from that
			// object is set, and an empty picture or cover leaves both image URLs unset.
			if (artistObject != null && artistObject.has("name")) {
				item.setArtistName(artistObject.getString("name"));
				if (artistObject.has("picture")) {
					String url = artistObject.getString("picture");
					if (!TextUtils.isEmpty(url)) {
						item.setArtistThumbnailURL(url);
						item.setArtistImageURL(String.format(Locale.US, LARGE_IMAGE_URL_FORMAT, url));
					}
				}
			}

			if (albumObject != null && albumObject.has("title")) {
				item.setAlbumName(albumObject.getString("title"));
				if (albumObject.has("cover")) {
					String url = albumObject.getString("cover");
					if (!TextUtils.isEmpty(url)) {
						item.setAlbumThumbnailURL(url);
						item.setAlbumImageURL(String.format(Locale.US, LARGE_IMAGE_URL_FORMAT, url));
					}
				}
			}
			// define first preview duration
			if (jsonObject.has("preview")) {
				item.setTrackUrl(jsonObject.getString("preview"));
				item.setTrackDuration(TRACK_PREVIEW_DURATION * 1000L);
			}
			// override it with full one (duration is expressed in seconds)
			if (jsonObject.has("stream") && !DeezerUtils.FALSE.equals(jsonObject.getString("stream"))) {
				// A stream field holding the string false counts as no stream, so the preview URL
				// and 30000 ms stay.
				item.setTrackUrl(jsonObject.getString("stream"));
				// Duration 215 gives 215000 ms; a stream without a duration keeps the preview's
				// 30000 ms, if a preview was present.
				if (jsonObject.has("duration")) {
					item.setTrackDuration(jsonObject.getLong("duration") * 1000L);
				}
			}

			valuesArray.add(item);
		}
	}

	/**
	 * Fills an existing item from a Deezer SDK Track using the same preview-then-stream rule as
	 * computePlaylistJSONTracks. A null artist or album leaves its fields untouched, and a
	 * non-positive duration keeps whatever the preview step set.
	 */
	public static void computeRadioTrack(Track track, GOAudioTrackItem item) {
		// Track
		item.setTrackName(track.getTitle());
		
		// Artist
		Artist artist = track.getArtist();
		if (artist != null) {
			item.setArtistName(artist.getName());
			String url = artist.getPictureUrl();
			if (!TextUtils.isEmpty(url)) {
				item.setArtistThumbnailURL(url);
				item.setArtistImageURL(String.format(Locale.US, LARGE_IMAGE_URL_FORMAT, url));
			}
		}

		// Album
		Album album = track.getAlbum();
		if (album != null) {
			item.setAlbumId(album.getId());
			item.setAlbumName(album.getTitle());
			String url = album.getCoverUrl();
			if (!TextUtils.isEmpty(url)) {
				item.setAlbumThumbnailURL(url);
				item.setAlbumImageURL(String.format(Locale.US, LARGE_IMAGE_URL_FORMAT, url));
			}
		}
		
		if (!TextUtils.isEmpty(track.getPreviewUrl())) {
			item.setTrackUrl(track.getPreviewUrl());
			item.setTrackDuration(TRACK_PREVIEW_DURATION * 1000L);
		}
		if (!TextUtils.isEmpty(track.getStream()) && !FALSE.equals(track.getStream())) {
			item.setTrackUrl(track.getStream());
			if (track.getDuration() > 0) {
				item.setTrackDuration(track.getDuration() * 1000);
			}
		}
	}

	/**
	 * Copies status, id, names and email under the same keys, only when present, and derives OLD
	 * as whole years of age from a yyyy-MM-dd birthday. Without a birthday OLD stays unset, and an
	 * unparseable one stores 0.
	 */
	public static final Bundle computeJSONMe(JSONObject obj) throws JSONException {
		Bundle result = new Bundle();
		if (obj.has(STATUS)) {
			result.putInt(STATUS, obj.getInt(STATUS));
		}

		if (obj.has(USERID)) {
			result.putString(USERID, obj.getString(USERID));
		}

		if (obj.has(LASTNAME)) {
			result.putString(LASTNAME, obj.getString(LASTNAME));
		}

		if (obj.has(FIRSTNAME)) {
			result.putString(FIRSTNAME, obj.getString(FIRSTNAME));
		}

		if (obj.has(EMAIL)) {
			result.putString(EMAIL, obj.getString(EMAIL));
		}

		if (obj.has("birthday")) {
			String birthDate = obj.getString("birthday");
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				Date birthDateFormated = sdf.parse(birthDate);
				Calendar cal = Calendar.getInstance();
				cal.setTime(birthDateFormated);

				Calendar now = Calendar.getInstance(); // Gets the current system time and assigns it to the "now" date variable

				// With a year difference of 34, the same month and today's day 10 before birth day
				// 15, one year is taken off and OLD is 33.
				int years = now.get(Calendar.YEAR) - cal.get(Calendar.YEAR);

				if (now.get(Calendar.MONTH) < cal.get(Calendar.MONTH)) {
					years--;
				} else {
					if (now.get(Calendar.MONTH) == cal.get(Calendar.MONTH)     // Same month
							&& now.get(Calendar.DAY_OF_MONTH) < cal.get(Calendar.DAY_OF_MONTH)) { // But before the birthday
						years--; // Means no birthday has occured yet this year.
					}
				}

				result.putInt(OLD, years);

			} catch (Exception e) {
				Log.d("Exception date format:", e.getMessage());
				result.putInt(OLD, 0);
			}
		}
		return result;
	}
}
