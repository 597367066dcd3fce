/*
 * Intercepts every link a WebView tries to follow and turns it into an activity launch. Internal
 * links go through GOInternalUrlHelper, and tel:, sms:, mailto: and web links become ACTION_VIEW
 * intents, with metrics sent for each kind. Mail to the support address gets a prefilled subject
 * and a device and version report built from android.os.Build, GOAppInfo and shared preferences.
 * isOtherLinkAvailable lets callers check in advance whether a URL uses one of the external
 * schemes handled here.
 */
package com.allevan.android.goevent.goframework.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allevan.android.goevent.gcframework.util.GCToastUtils;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;

import java.util.Locale;

public class GOHtmlContentWebClient
    extends WebViewClient {

    public static final String SUPPORT_MAIL = "support@company.example";
    public static final String ANDROID_SUBJECT = "%s (Android)";
    /**
     * Nine placeholders, in order: manufacturer, model, device, OS release, display build, app
     * version name, product version, data version string and stored user id. Html.fromHtml turns
     * the HTML line breaks into real breaks.
     */
    public static final String SUPPORT_MAIL_CONTENT =
        "<br /><br />--<br />%s %s (%s) - %s (%s)<br />App: %s<br />goevent: %s<br />%s%s";

    @Override
    public boolean shouldOverrideUrlLoading( final WebView view, final String url ) {
        final Context context = view.getContext();

        boolean isExplicitIntent = false;
        // Internal links are resolved first. When that yields null, the scheme checks below run
        // instead. This happens for an unmatched or failed internal URL, or one whose handler
        // starts its own activity, and since such a URL matches none of the prefixes, the intent
        // stays null.
        Intent intent = GOInternalUrlHelper.getIntent( context, url );
        if (intent == null) {
            if (url.startsWith( "tel:" )) {
                isExplicitIntent = true;
                GOMetricsManager.from( context ).sendEvent( "external_phone", "open", url, null );
                intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
            } else if (url.startsWith( "sms:" )) {
                isExplicitIntent = true;
                GOMetricsManager.from( context ).sendEvent( "external_sms", "open", url, null );
                intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
            } else if (url.startsWith( "http:" ) || url.startsWith( "https:" )) {
                // Web links are the only non-explicit case, so they are the only ones reported as
                // external page views below.
                isExplicitIntent = false;
                intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
            } else if (url.startsWith( "mailto:" )) {
                isExplicitIntent = true;
                final String emailTo = url.substring( "mailto:".length() );
                // Only an exact address match gets the report. A mailto with query parameters
                // after the address falls through to a plain view intent.
                if (emailTo.equals( SUPPORT_MAIL )) {
                    final String subject = String.format( Locale.US, ANDROID_SUBJECT, GOTextManager.from( context )
                        .getString( 1 ) );
                    final Spanned body = Html.fromHtml( String.format( Locale.US, SUPPORT_MAIL_CONTENT,
                        TextUtils.isEmpty( android.os.Build.MANUFACTURER ) ? "#" : android.os.Build.MANUFACTURER,
                        TextUtils.isEmpty( android.os.Build.MODEL ) ? "#" : android.os.Build.MODEL,
                        TextUtils.isEmpty( android.os.Build.DEVICE ) ? "#" : android.os.Build.DEVICE,
                        TextUtils.isEmpty( android.os.Build.VERSION.RELEASE ) ? "#" : android.os.Build.VERSION.RELEASE,
                        TextUtils.isEmpty( android.os.Build.DISPLAY ) ? "#" : android.os.Build.DISPLAY,
                        GOAppInfo.getProjectVersionName( context ),
                        GOAppInfo.getProductVersionName(),
                        GOAppInfo.getDataVersion( context ),
                        context.getSharedPreferences( "goevent", Context.MODE_PRIVATE
                        ).getString( GOUtils.getGcUserIdKey(), "" ) ) );
                    intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
                    intent.putExtra( Intent.EXTRA_SUBJECT, subject );
                    intent.putExtra( Intent.EXTRA_TEXT, body );
                } else {
                    intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
                }
                GOMetricsManager.from( context ).sendEvent( "external_email", "open", url, null );
            }

            // Web links are tracked as external page views
            if (!isExplicitIntent && intent != null) {
                GOMetricsManager.from( context ).sendView(
                    String.format( Locale.US, "/external/%s", GOMetricsManager.encodeUrlTheMetricsWay( url ) ) );
            }
        }

        if (intent != null) {
            try {
                context.startActivity( intent );
            } catch (final ActivityNotFoundException anf) {
                GCToastUtils.showShortToast( context, GOTextManager.from( context ).getString( 112 ),
                    "ERROR_DEFAULT" );
            }
        }
        // Returning true for every URL keeps the WebView from loading anything itself. Schemes
        // that produced no intent are silently dropped.
        return true;
    }

    public static boolean isOtherLinkAvailable( final String url ) {
        if (url != null) {
            return url.startsWith( "tel:" )
                   || url.startsWith( "sms:" )
                   || url.startsWith( "mailto:" )
                   || url.startsWith( "http:" )
                   || url.startsWith( "https:" );
        }
        return false;

    }
}
