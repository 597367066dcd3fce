/*
 * Builds the event's web service URLs from a few host roots and performs plain HTTP requests
 * against them. Build.isServerProductionMode() picks a production or preproduction host for each
 * root. Most public constants are String.format patterns whose placeholders callers fill in order.
 * request(url, body) opens the connection through openConnection and hands it to the connection
 * overload with a JSON content type, turning its IOException into a logged null.
 */
package com.allevan.android.goevent.goframework.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.net.URL;

public class GOWebServiceUtils {

	/**
	 * Regular expression for schedule database file names that matches what the format below
	 * produces, e.g. String.format(OTA_FILE_SCHEDULE_SQLIT_FORMAT, 12) gives schedule_12.sqlite.
	 */
	public static final String OTA_FILE_SCHEDULE_SQLITE = "schedule_\\d+.sqlite";
	public static final String OTA_FILE_SCHEDULE_SQLIT_FORMAT = "schedule_%d.sqlite";

	public static final int PICTURE_AUTHOR_MAX_LENGTH = 50;
	public static final int PICTURE_TITLE_MAX_LENGTH = 200;

	/**
	 * Static finals are computed once at class initialization, so this host choice and every URL
	 * built from it stay fixed for the life of the process.
	 */
	private static final String s3BaseUrl = Build.isServerProductionMode() ? "https://files.example/":"https://preprod-files.example/";
	private static final String eventBaseUrl = s3BaseUrl + "sampleevent/2016/";

	public static final String OTA_HOST = eventBaseUrl + "latest/";
	public static final String OTA_PATH_FILE_VERSION = OTA_HOST + "version";
	public static final String OTA_PATH_FILE_SCHEDULE_ZIP = OTA_HOST + "schedule.zip";
	/**
	 * The version goes in as an int: String.format(OTA_PATH_FILE_DATA_ZIP_FORMAT, 4) ends in
	 * latest/data-v4.zip.
	 */
	public static final String OTA_PATH_FILE_DATA_ZIP_FORMAT = OTA_HOST + "data-v%d.zip";

	public static final String TEASER_HOST = eventBaseUrl ;

	public static final String MAP_HOST = eventBaseUrl + "maps/";
	public static final String MAP_PATH_FILE_VERSION = MAP_HOST + "version";
	public static final String MAP_PATH_FILE_DATA_ZIP_FORMAT = MAP_HOST + "maps-v%d.zip";

	public static final String PUSH_BASE_ROOT = Build.isServerProductionMode() ? "https://api2.example/": "https://preprod-api2.example/";
	public static final String PUSH_API_BASE_PATH = PUSH_BASE_ROOT+ "alerts/android/";
	public static final String PUSH_API_REGISTER_PATH = PUSH_API_BASE_PATH + "register.php";
	public static final String PUSH_API_UNREGISTER_PATH = PUSH_API_BASE_PATH + "unregister.php";

	private static final String api1BaseUrl = Build.isServerProductionMode() ? "https://api1.example/":"https://preprod-api1.example/";

	private static final String photosBaseUrl = api1BaseUrl + "photos/sampleevent-2016/";
	public static final String PICTURE_PATH_GET_ALBUMS = photosBaseUrl + "list/lang-%d/%s/";
	/**
	 * Arguments follow the placeholder order: album id string, language int, then a final string;
	 * a String passed where %d sits makes String.format throw IllegalFormatConversionException.
	 */
	public static final String PICTURE_PATH_GET_ALBUM_PICTURES = photosBaseUrl + "album-%s/pictures/list/lang-%d/%s/";
	public static final String PICTURE_PATH_POST_ALBUM_PICTURE = photosBaseUrl + "album-%s/pictures/add/%s/";

	private static final String videosBaseUrl = api1BaseUrl + "videos/sampleevent-2016/";
	public static final String VIDEOS_PATH_GET_VIDEOS = videosBaseUrl + "list/lang-%d/%s/";

	private static final String newslettersBaseUrl = api1BaseUrl + "newsletters/sampleevent-2016/";
	public static final String NEWSLETTER_PATH_ADD_EMAIL = newslettersBaseUrl + "add/%s/";

	public static final String NEWS_BASE = api1BaseUrl + "news/sampleevent-2016/rss/lang-%d/%s/";

	private static final String formsBaseUrl = api1BaseUrl + "forms/sampleevent-2016/";
	public static final String FORM_PATH_GET = formsBaseUrl + "form-0/lang-%d/%s/";

	private static final String pubsBaseUrl = api1BaseUrl + "pubs/sampleevent-2016/";
	public static final String PUB_PATH_GET_PUBS = pubsBaseUrl + "list/%s/";
	public static final String PUB_PATH_VIEW_PUB = pubsBaseUrl + "pub-%d/view/lang-%d/%s/";
	public static final String PUB_PATH_URL_PUB = pubsBaseUrl + "pub-%d/url/lang-%d/%s/";

	private static final String twitterBaseUrl = api1BaseUrl + "twitter/sampleevent-2016/list/";
	public static final String TWITTER_USER_TIMELINE = twitterBaseUrl + "userId-%s/limit-30/%s/";
	public static final String TWITTER_SEARCH = twitterBaseUrl + "search-%s/limit-30/%s/";

	private static final String api3BaseUrl = Build.isServerProductionMode() ? "https://api3.example/":"https://preprod-api3.example/";

	/**
	 * No trailing slash here, so each URL appended below starts its path with a slash.
	 */
	private static final String accountBaseUrl = api3BaseUrl + "account/sampleevent-2016";
	public static final String GC_ACCOUNT_LOGIN_BASE = accountBaseUrl + "/user/";
	public static final String GC_ACCOUNT_FAVORITES_LIST = accountBaseUrl + "/user-%s/favorites/list/";
	public static final String GC_ACCOUNT_FAVORITES_UPDATE = accountBaseUrl + "/user-%s/favorites/update/";
	public static final String GC_ACCOUNT_FRIENDS_FAVORITES = accountBaseUrl + "/user-%s/favorites/friends/";

	public static final String MR_BASE_URL = api3BaseUrl + "musicrecommender/sampleevent-2016";
	public static final String MR_FB_LIKES = MR_BASE_URL + "/user-%d/likes/";
	public static final String MR_USER_RECOMMENDATIONS = MR_BASE_URL + "/user-%d/recommendations/";
	public static final String MR_RECOMMENDATIONS = MR_BASE_URL + "/recommendations/";

	/**
	 * The %s sits inside the base, so the friends and location URLs derived from it still take
	 * exactly one argument.
	 */
	public static final String FF_BASE_URL = api3BaseUrl + "friendfinder/sampleevent-2016/user/%s/";
	public static final String FF_FRIENDS_LIST = FF_BASE_URL + "friends/";
	public static final String FF_UPDATE_LOCATION = FF_BASE_URL + "location/";

	private static final String spotifyBaseUrl = api3BaseUrl + "spotify/";
	public static final String SPOTIFY_TOKEN_SWAP = spotifyBaseUrl + "swap";
	public static final String SPOTIFY_TOKEN_REFRESH = spotifyBaseUrl + "refresh";

	public static final String S3_IMAGES_BASE = Build.isServerProductionMode() ? "https://images.example/" : "https://preprod-images.example/";
	public static final String S3_IMAGES = S3_IMAGES_BASE + "sampleevent-2016/f5ddb571/";
	public static final String S3_IMAGE_SCHEDULE = S3_IMAGES + "mobile/%s.jpg";

	private static final String cdnApi1BaseUrl = Build.isServerProductionMode() ? "https://cdn-api1.example/" : "https://preprod-api1.example/";
	private static final String alertsBaseUrl = cdnApi1BaseUrl + "alerts/sampleevent-2016/";
	public static final String ALERT_PATH_GET_LIST = alertsBaseUrl + "list/lang-%d/%s/";
	public static final String ALERT_PATH_GET_ITEM = alertsBaseUrl + "alert-%s/lang-%d/%s/";

	/**
	 * Opens a connection to a web service. With the system property goevent.server set (e.g.
	 * "http://127.0.0.1:8080"), https://HOST/PATH is sent to goevent.server/HOST/PATH instead.
	 */
	public static HttpURLConnection openConnection(String url) throws IOException {
		final String server = System.getProperty("goevent.server");
		if (server != null && !server.isEmpty() && url.startsWith("https://")) {
			url = server + "/" + url.substring("https://".length());
		}
		// A malformed URL throws MalformedURLException, an IOException; a scheme other than http
		// or https makes the cast throw ClassCastException.
		return (HttpURLConnection) new URL(url).openConnection();
	}

	/** GET url, or POST the JSON body to it; the answer, or null on failure (logged). */
	public static String request(String url, String body) {
		try {
			// Only IOException is caught here; unchecked exceptions reach the caller.
			return request(openConnection(url), "application/json", body);
		} catch (IOException e) {
			Log.e("GOWebServiceUtils", "Error requesting " + url, e);
			return null;
		}
	}

	/**
	 * The text the connection answers, after POSTing body as contentType when body is not null;
	 * IOException unless HTTP 200. Disconnects.
	 */
	public static String request(HttpURLConnection connection, String contentType, String body) throws IOException {
		try {
			// With a null body no method is set, so the connection keeps its default GET and sends
			// no Content-Type; an empty string still POSTs zero bytes.
			if (body != null) {
				connection.setRequestMethod("POST");
				// Output must be enabled before getOutputStream, which otherwise throws
				// ProtocolException, and all these settings must precede the connection being
				// opened.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			// Any status other than 200, including 201 or 204, counts as failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + connection.getURL());
			}
			try (InputStream in = connection.getInputStream()) {
				// Reads the whole body into memory and decodes it as UTF-8 whatever charset the
				// server declares.
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			// Runs on success and on every exception, so the connection cannot be reused after
			// this call.
			connection.disconnect();
		}
	}

}
