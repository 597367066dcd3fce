package com.allevan.android.goevent.modules.editorial;

/**
 * The streaming partner's page opened from the low-battery alert: a content text by id (the alert picks it by
 * the user's Deezer state), whose links open outside the app (ARGS_FORCE_OWN_CLIENT).
 */
public class DeezerHtmlFragment extends HtmlFragment {
}
