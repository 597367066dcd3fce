/*
 * Supplies fixed key strings for stored settings, plus a two-way mapping between numeric content
 * types and their names. Each key getter returns a constant; most append a shared application
 * suffix, while getTutorialKey and getTaquin build their key partly from an argument. A static
 * table, filled once when the class loads, backs both getNameForType and getTypeForName.
 */
package com.allevan.android.goevent.goframework.util;

import android.util.SparseArray;

import com.allevan.android.goevent.goframework.manager.GOTutorialManager;

public class GOUtils {
	

	/**
	 * Application specific keys
	 */
	public static String getGCMPrefs() {
		return "gcm_weatherfestival-2016";
	}
    /**
     * This key and getLocationNeverAskAgain carry no application suffix, unlike the other keys.
     */
    public static String getGcUserIdKey() {
        return "gc_user_id";
    }
	public static String getLocationNeverAskAgain() { return "location_never_ask_again"; }

	/**
	 * Application specific keys: all suffixed with the application prefs id
	 */
	public static String getApplicationVersionKey() {
		// A value saved under one of these keys is found again only with the identical text.
		// Editing any string here, suffix included, leaves earlier values under the old key and
		// out of reach of the new one.
		return "application_version_weatherfestival-2016";
	}

	public static String getFavoriteKey() {
		return "favorites_weatherfestival-2016";
	}

	public static String getTermOfUseKey() {
		return "termsofuse_weatherfestival-2016";
	}

	public static String getAlertTimeKey() {
		return "alert_time_before_weatherfestival-2016";
	}

	public static String getStartingStateKey() {
		return "state_weatherfestival-2016";
	}
	
	public static String getTeaserKey() {
		return "teaser_displayed_weatherfestival-2016";
	}
	
	public static String getFbPlacesOnMapKey() {
		return "fb_places_first_time_weatherfestival-2016";
	}
	
	public static String getPubKey() {
		return "pubs_weatherfestival-2016";
	}
	
	public static String getMapLocalKey() {
		return "map_version_key_weatherfestival-2016";
	}
	
	public static String getMapServerKey() {
		return "map_server_key_weatherfestival-2016";
	}

	/**
	 * Builds one key per tutorial type by placing type.toString() between the fixed prefix and the
	 * suffix; a null type throws NullPointerException.
	 */
	public static String getTutorialKey(GOTutorialManager.Type type) {
		return "tutorial_displayed_" + type.toString() + "_weatherfestival-2016";
	}
	
	public static String getDeviceId() {
		return "device_id_weatherfestival-2016";
	}
	
	public static String getAudioQuizBestScore() {
		return "audio_quiz_best_score_weatherfestival-2016";
	}
	
	/**
	 * Here the edition follows the suffix, so each edition gets its own key: edition "2" gives the
	 * fixed text followed by "_2". A null edition is appended as the text "null".
	 */
	public static String getTaquin(String edition) {
		return "taquin_weatherfestival-2016_" + edition;
	}

	public static String getDeezer() {
		return "deezer_weatherfestival-2016";
	}
	
	public static String getLanguage() {
		return "language_weatherfestival-2016";
	}
	
	public static String getNotification() {
		return "notification_weatherfestival-2016";
	}
	
	public static String getNotificationSound() {
		return "notification_sound_weatherfestival-2016";
	}
	
	public static String getNotificationVibration() {
		return "notification_vibration_weatherfestival-2016";
	}
	
	public static String getSound() {
		return "sound_weatherfestival-2016";
	}
	
	public static String getGcUser() {
		return "gc_user_weatherfestival-2016";
	}
	
	public static String getMusicRecommenderHasBeenUsed() {
		return "music_recommender_has_been_used_weatherfestival-2016";
	}
	
	public static String getMusicRecommenderHasResults() {
		return "music_recommender_has_results_weatherfestival-2016";
	}
	
	public static String getFirstFavoriteAnimationPerformed() {
		return "favorite_reminder_animation_performed_weatherfestival-2016";
	}

    public static String getFacebookPrefId() {
        return "facebook_weatherfestival-2016";
    }

	public static String getRdioAccessToken() {
		return "rdio_access_token_weatherfestival-2016";
	}

	public static String getRdioAccessTokenSecret() {
		return "rdio_access_token_secret_weatherfestival-2016";
	}

    public static String getDeezerPopupShown() { return "deezer_popup_shown_weatherfestival-2016"; }

	public static String getMetricsKey() {return "metrics_weatherfestival-2016";}
	public static String getMetricsFacebookIdKey() {return "metrics_facebook_id_weatherfestival-2016";}
	public static String getMetricsFacebookIdentityTimeKey() {return "metrics_facebook_identity_time_weatherfestival-2016";}

    public static String getSpotifyAccessToken() {
        return "spotifyAccessToken_weatherfestival-2016";
    }

    public static String getSpotifyTokenExpiration() {
        return "spotiftTokenExpiration_weatherfestival-2016";
    }

    public static String getSpotifyIsPremium() {
        return "spotifyIsPremium_weatherfestival-2016";
    }

    public static String getFriendsFinderOnboardingStageKey() {
        return "friends_finder_onboarding_stage_weatherfestival-2016";
    }

    public static String getFriendsFinderSharingActivated() { return "friends_finder_sharing_activated_weatherfestival-2016"; }

    public static String getFriendsFinderMaxFiendsOnMapKey() { return "friends_finder_max_friends_on_map_weatherfestival-2016"; }

    public static String getSpotifyRefreshToken() {
        return "spotifyRefreshToken_weatherfestival-2016";
    }

    public static String getColocatorDisable() { return "colocatorDisable_weatherfestival-2016"; }

    public static String getOnBoardingIsFinishedKey() {
        return "onboarding_is_finished_weatherfestival-2016";
    }

    public static String getDeezerFormCompleted() {
        return "deezerFormCompleted_weatherfestival-2016";
    }

    public static String getDeezerWelcomeScreenDisplayed() { return "deezer_welcome_screen_displayed_weatherfestival-2016"; }

    public static String getDeezerLastAlertDate() { return "deezer_last_alert_date_weatherfestival-2016"; }

    public static String getFiendsFavoritePrefsKey() {
        return "friends_favorites_prefs_key_weatherfestival-2016";
    }

    public static String getShareFavoritesKey() {
        return "share_favorites_weatherfestival-2016";
    }


	//APP prefs file
	public static final String SHARED_PREFS = "goevent";

	//push and beacon notification prefs file
	public static final String NOTIFICATION_PREFS = "notifications";

	//beacon prefs file
	public static final String BEACON_PREFS = "beacons";

	/**
	 * Maps BaseType codes to Name strings for five of the seven codes; DATE and HTML have no
	 * entry.
	 */
	private static SparseArray<String> typeNames;

	static {
		// The static initializer fills the table before any static method of the class can run, so
		// both lookups see the full table.
		typeNames = new SparseArray<String>();
		typeNames.put(BaseType.ARTIST, Name.ARTIST);
		typeNames.put(BaseType.EVENT, Name.EVENT);
		typeNames.put(BaseType.VENUE, Name.VENUE);
		typeNames.put(BaseType.PERFORMANCE, Name.PERFORMANCE);
		typeNames.put(BaseType.SHOW, Name.SHOW);
	}
	
	public interface Name {
		public static final String ARTIST = "artist";
		public static final String EVENT = "event";
		public static final String VENUE = "venue";
		public static final String PERFORMANCE = "performance";
		public static final String SHOW = "show";
	}
	
	/**
	 * Codes are not in declaration order: EVENT is 0, SHOW 1, ARTIST 2, PERFORMANCE 3, VENUE 4,
	 * DATE 6 and HTML 7, and no constant has 5.
	 */
	public interface BaseType {
		public static final int ARTIST = 2;
		public static final int EVENT = 0;
		public static final int VENUE = 4;
		public static final int DATE = 6;
		public static final int HTML = 7;
		public static final int PERFORMANCE = 3;
		public static final int SHOW = 1;
	}
	
	/**
	 * Scans the table's values with an exact, case-sensitive equals, e.g. "venue" returns 4.
	 */
	public static int getTypeForName(String name) {
		for(int i = 0, l = typeNames.size(); i < l; i++) {
			if(typeNames.valueAt(i).equals(name)) {
				return typeNames.keyAt(i);
			}
		}
		// No match, including a null name, returns 0, which is also BaseType.EVENT, so the result
		// alone does not tell an unknown name from "event".
		return 0;
	}
	
	/**
	 * Returns null for codes with no entry, e.g. BaseType.DATE (6) or HTML (7).
	 */
	public static String getNameForType(int type){
		return typeNames.get(type);
	}
}
