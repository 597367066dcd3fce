package com.allevan.android.goevent.gcframework.util;

import android.content.Context;
import android.os.AsyncTask;

import com.allevan.android.goevent.goframework.manager.GOColorManager;

import java.util.Locale;

/**
 * Makes a full HTML page of an HTML text (a content text of the app): the app's colours as a style sheet, then
 * the injected CSS, then the text as the body.
 */
public class GCHtmlUtils {

    public interface OnPrepareWebContentListener {
        /** Called on the main thread with the prepared page. */
        void onWebContentPrepared(String htmlContent);
    }

    private static final String PAGE_FORMAT = "<!DOCTYPE html><html><head>"
            + "<meta charset=\"utf-8\" /><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />"
            + "<style type=\"text/css\">body { margin: 12px; font-family: sans-serif; color: %s; background-color: %s; }"
            + " a { color: %s; }</style><style type=\"text/css\">%s</style></head><body>%s</body></html>";

    public static void startPreparingWebContent(Context context, String html, OnPrepareWebContentListener listener) {
        // No injected CSS: the second style element stays empty.
        startPreparingWebContent(context, html, listener, "");
    }

    /** Prepares the page off the main thread, then gives it to the listener on the main thread. */
    public static void startPreparingWebContent(Context context, final String html, final OnPrepareWebContentListener listener, final String injectedCss) {
        // The colours are read on the calling thread before the task starts; the background task
        // only formats strings.
        GOColorManager colors = GOColorManager.from(context);
        final int text = colors.getColor("text");
        final int background = colors.getColor("application_general_background");
        final int link = colors.getColor("menubar_global");
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The html is inserted as given, not escaped. A null injectedCss becomes an empty
                // style.
                return String.format(Locale.US, PAGE_FORMAT, cssColor(text), cssColor(background), cssColor(link),
                        injectedCss == null ? "" : injectedCss, html);
            }

            @Override
            protected void onPostExecute(String page) {
                // onPostExecute runs on the main thread, so the listener may touch views.
                listener.onWebContentPrepared(page);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static String cssColor(int color) {
        // The alpha is dropped and six hex digits kept: 0xFF336699 gives "#336699", and 0x80000000
        // gives "#000000".
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }
}
