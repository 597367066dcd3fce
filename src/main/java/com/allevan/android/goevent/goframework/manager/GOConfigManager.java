package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A process-wide cache of AppConfiguration key/value rows. Every getter reads from the in-memory
 * map loaded by loadSettings.
 */
public class GOConfigManager implements GOManager {

	/**
	 * Current manager instance.
	 */
	private static GOConfigManager instance;

	/**
	 * Instance constructor. Load the constants from the database.
	 * 
	 * @param context The application context.
	 */
	public GOConfigManager(Context context) {

		// Load the settings from the database
		loadSettings(context);
	}
	
	/**
	 * Load the settings from the database.
	 * 
	 * @param context The application context.
	 */
	private void loadSettings(Context context) {
		
		HashMap<String, String> settings = new HashMap<String, String>();
		// Rows with an empty key or value are dropped, so a stored empty value reads back as null,
		// just like a missing key.
		Cursor c = GCSQLiteUtils.rawQuery(GOSQLiteProvider.getInstance(context).getDatabase(),
				"SELECT config_key, value FROM AppConfiguration");
		if (c != null) {
			while (c.moveToNext()) {
				String key = c.getString(0);
				String val = c.getString(1);
				if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(val)) {
					settings.put(key, val);
				}
			}
			c.close();
		}
		// The new map replaces the old one in a single assignment, so readers see either the full
		// old set or the full new set.
		this.settings = settings;
	}

	/**
	 * Get the ConfigManager instance.
	 * 
	 * @param context The application context.
	 * @return The ConfigManager instance.
	 */
	public static GOConfigManager from(Context context) {
		
		// Check if the instance is initialized
		if (instance == null) {
			// Not synchronized; the first Context passed in loads the settings for the whole
			// process.
			instance = new GOConfigManager(context);
		}
		
		// Return the instance
		return instance;
	}

	/**
	 * Get the string variable attached to the key.
	 * 
	 * @param key The variable key.
	 * @return The variable value, or null if not found.
	 */
	public String getString(String key) {
		return settings.get(key);
	}

	/**
	 * Get the boolean variable attached to the key.
	 * 
	 * @param key The variable key.
	 * @return The variable value, false if not found.
	 */
	public boolean getBoolean(String key) {
		
		boolean value = false;
		try {
			// parseBoolean never throws; it returns true only for "true", ignoring case, and false
			// for null or any other text.
			value = Boolean.parseBoolean(getString(key));
		} catch (Exception exception) {
		}
		
		return value;
	}

	/**
	 * Get the int variable attached to the key.
	 * 
	 * @param key The variable key.
	 * @return The variable value, or 0 if not found or not a number.
	 */
	public int getInt(String key) {
		
		int value = 0;
		try {
			// A missing key passes null and a non-numeric value fails parsing; both are caught and
			// return 0.
			value = Integer.parseInt(getString(key));
		} catch (Exception exception) {
		}
		
		return value;
	}
	
	/**
	 * @return The {@link Constants.GOSchedulePeriod}.
	 */
	public Constants.GOSchedulePeriod getCurrentPeriod() {
		return getCurrentPeriod(0, 0);
	}
	
	/**
	 * @return The {@link Constants.GOSchedulePeriod}.
	 */
	public Constants.GOSchedulePeriod getGoliveAwareCurrentPeriod() {
		return getCurrentPeriod();
	}

	/**
	 * Get the current period relative to the configured general start and end dates.
	 *
	 * @param plusDateStart Days added to the start date.
	 * @param plusDateEnd Days added to the end date (one more day is always added).
	 * @return The {@link Constants.GOSchedulePeriod}.
	 */
	public Constants.GOSchedulePeriod getCurrentPeriod(int plusDateStart, int plusDateEnd) {
		// One day is added to the end date, so the whole last day counts as During.
		return getGenericCurrentPeriod(GCSQLiteUtils.dateFromSQLiteDate(getString("general_date_start")), GCSQLiteUtils.dateFromSQLiteDate(getString("general_date_end")), plusDateStart + 0, plusDateEnd + 1);
	}

	/**
	 * Get the current period relative to the given dates.
	 *
	 * @param start The start date.
	 * @param end The end date.
	 * @param plusDateStart Days added to the start date.
	 * @param plusDateEnd Days added to the end date.
	 * @return The {@link Constants.GOSchedulePeriod}, Unknown if a date is missing.
	 */
	public Constants.GOSchedulePeriod getGenericCurrentPeriod(Date start, Date end, int plusDateStart, int plusDateEnd) {
		Constants.GOSchedulePeriod period = Constants.GOSchedulePeriod.Unknown;
		
		// The current time is turned into an SQLite-style date before the compare, and a null
		// result gives Unknown.
		Date today = GCSQLiteUtils.dateToSQLiteDate(new Date());
		
		if (today != null && start != null && end != null) {
			if (plusDateStart != 0) {
				start = GCDateUtils.dateByAddingDays(start, plusDateStart);
			}
			if (plusDateEnd != 0) {
				end = GCDateUtils.dateByAddingDays(end, plusDateEnd);
			}
			
			// Both bounds are inclusive; only a date strictly before start or strictly after end
			// falls outside.
			if (today.before(start)) {
				period = Constants.GOSchedulePeriod.Before;
			} else {
				if (today.after(end)) {
					period = Constants.GOSchedulePeriod.After;
				} else {
					period = Constants.GOSchedulePeriod.During;
				}
			}
		}
		return period;
		
	}

	/**
	 * Get the Token without disallowed symbols like #.
	 *
	 * @param key The variable key.
	 * @return The variable value, or null if not found.
	 */
	public String getToken(String key) {
		// Get the token
		String token = getString(key);
		// Check and replace illegal symbols
		if (!TextUtils.isEmpty(token)) {
			// Only the characters '#' and '$' are removed; an empty or null token is returned
			// unchanged.
			return token.replace("#", "").replace("$", "");
		}
		return token;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ConfigManager [\n");
		// The output lists every setting and its value, tokens included.
		for (Map.Entry<String, String> entry : settings.entrySet()) {
			sb.append(entry.getKey());
			sb.append("=>");
			sb.append(entry.getValue());
			sb.append("\n");
		}
		sb.append("]");
		return sb.toString();
	}

	@Override
	public void flush(Context context) {
		// Reloads from the database, replacing the cached settings.
		loadSettings(context);
	}

	public enum ScheduleMode {
		DAILY_LISTING,
		FULL_LISTING,
	}

	public ScheduleMode getScheduleMode() {
		ScheduleMode mode;
		// Missing or unrecognised values fall back to DAILY_LISTING.
		if (getString("schedule_mode") != null) {
			switch (getString("schedule_mode")) {
				case "daily_listing":
					mode = ScheduleMode.DAILY_LISTING;
					break;
				case "full_listing":
					mode = ScheduleMode.FULL_LISTING;
					break;
				default:
					mode = ScheduleMode.DAILY_LISTING;
					break;
			}
		} else {
			mode = ScheduleMode.DAILY_LISTING;
		}
		return mode;
	}

	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	//
	// Variables
	//
	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

	private HashMap<String, String> settings;
}
