package com.allevan.android.goevent.modules.recommender;

import android.text.TextUtils;

import java.util.Set;

public class MusicRecommenderUtils {

    /**
     * The ids as a comma list for an SQL "IN (...)", e.g. {"3", "12"} gives "3,12"; empty for none.
     */
    public static String csvFromSet(Set<String> ids) {
        // Joined as given, unquoted, in the set's iteration order.
        return TextUtils.join(",", ids);
    }
}
