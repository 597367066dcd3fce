/*
 * Reads texts from the Texts table by id and language. A missing id gives an empty string,
 * getUSString fills placeholders, a new row shows up after flush, and singular or plural text is
 * picked by quantity. Under a French locale, an id without French text falls back to the English
 * pattern, unformatted.
 */
package com.allevan.android.goevent.goframework.manager;

import android.app.Application;

import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.root.GoeventApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GOTextManagerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ((GoeventApplication) app).flushManagers();
    }

    @Test
    public void englishTextsPluralsAndFormats() {
        GOTextManager texts = GOTextManager.from(app);
        assertEquals("Loading…", texts.getString(110));
        // An id with no row yields an empty string, not null.
        assertEquals("", texts.getString(999999));
        assertEquals("Have a look at A: B", texts.getUSString(5, "A", "B"));

        GOSQLiteProvider.getInstance(app).getDatabase().execSQL(
                "INSERT INTO Texts (_id, language, text, text_plural) VALUES (?, 1, ?, ?)",
                new Object[]{999001, "%d show", "%d shows"});
        texts.flush(app);
        // Quantity 1 picks text and 3 picks text_plural; the third argument fills %d.
        assertEquals("1 show", texts.getStringQuantity(999001, 1, 1));
        assertEquals("3 shows", texts.getStringQuantity(999001, 3, 3));
    }

    @Test
    @Config(qualifiers = "fr")
    public void frenchTextsFallBackToEnglish() {
        // The fr qualifier makes the locale manager report language 2.
        assertEquals(2, GOLocaleManager.from(app).getLanguage());
        GOTextManager texts = GOTextManager.from(app);
        assertEquals("Chargement…", texts.getString(110));
        // Id 5 falls back to English, and getString returns the pattern with its %s placeholders
        // untouched.
        assertEquals("Have a look at %s: %s", texts.getString(5));
    }
}
