package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;

import java.util.Locale;

/**
 * The app's texts by numeric id, read from the event database's Texts table in the content
 * language, with English (language 1) for the ids that language lacks.
 */
public class GOTextManager implements GOManager {

    private static GOTextManager instance;

    /**
     * Text and plural form by id.
     */
    private SparseArray<String[]> texts;

    private GOTextManager(Context context) {
        // Runs on the first caller's thread and queries the database.
        loadTexts(context);
    }

    public static GOTextManager from(Context context) {
        if (instance == null) {
            instance = new GOTextManager(context);
        }
        return instance;
    }

    private void loadTexts(Context context) {
        // The language is read only when loading. A later locale change shows only after flush.
        final String language = Integer.toString(GOLocaleManager.from(context).getLanguage());
        final SparseArray<String[]> texts = new SparseArray<>();
        // English rows come first, so the rows of the content language replace them.
        final Cursor c = GOSQLiteProvider.getInstance(context).getDatabase().rawQuery(
                "SELECT _id, text, text_plural FROM Texts WHERE language = 1 OR language = ? ORDER BY language = ?",
                new String[]{language, language});
        // ORDER BY language = ? sorts rows where it is 0 (English) before rows where it is 1 (the
        // content language). Later rows overwrite earlier ones with the same id, so in French a
        // French text replaces the English one.
        while (c.moveToNext()) {
            texts.put(c.getInt(0), new String[]{c.getString(1), c.getString(2)});
        }
        c.close();
        // The instance's texts change only once the new set is complete.
        this.texts = texts;
    }

    /**
     * @return The text, or "" for an unknown id.
     */
    public String getString(int id) {
        final String[] text = texts.get(id);
        // A row with a null text also gives "".
        return text == null || text[0] == null ? "" : text[0];
    }

    /**
     * Content text (HTML pages): mode 5 asks whether the content exists (an empty result means
     * not), mode 4 asks for the content itself; both are the text.
     */
    public String getString(int id, int mode, Context context) {
        return getString(id);
    }

    /**
     * The plural form when quantity is not 1 (the singular when there is no plural form),
     * formatted with the arguments.
     */
    public String getStringQuantity(int id, int quantity, Object... formatArgs) {
        final String[] text = texts.get(id);
        String format = getString(id);
        // Every quantity but 1 is plural: 0 and 2 use text_plural, 1 uses the singular.
        if (quantity != 1 && text != null && !TextUtils.isEmpty(text[1])) {
            format = text[1];
        }
        // Numbers are formatted for the device locale. A placeholder without a matching argument
        // throws.
        return String.format(Locale.getDefault(), format, formatArgs);
    }

    /**
     * The text formatted with the arguments, in the US locale (plain digits).
     */
    public String getUSString(int id, Object... formatArgs) {
        return String.format(Locale.US, getString(id), formatArgs);
    }

    @Override
    public void flush(Context context) {
        loadTexts(context);
    }
}
