package com.allevan.android.goevent.goframework.manager;

import android.content.Context;

import java.util.Locale;

/**
 * The content language, from the device locale: 1 English (the default), 2 French.
 */
public class GOLocaleManager {

    private static GOLocaleManager instance;

    /**
     * One instance for the process. It keeps no state, so the context is not stored.
     */
    public static GOLocaleManager from(Context context) {
        if (instance == null) {
            instance = new GOLocaleManager();
        }
        return instance;
    }

    /**
     * The device locale.
     */
    public Locale getLocale() {
        return Locale.getDefault();
    }

    /**
     * The language code used in database names, the Texts table and web-service URLs.
     */
    public int getLanguage() {
        // Every language other than French, such as "de", gives 1 (English).
        return "fr".equals(getLocale().getLanguage()) ? 2 : 1;
    }

    /**
     * "en" or "fr", as used in design image names.
     */
    public String getLanguageStringCode() {
        return getLanguage() == 2 ? "fr" : "en";
    }
}
