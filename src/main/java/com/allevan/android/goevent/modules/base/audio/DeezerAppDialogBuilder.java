/*
 * Builds a dialog that offers to get the Deezer app. The positive button opens the store URL with
 * tracking parameters and logs a redirect event; the negative button only closes the dialog. The
 * display event is logged when the dialog is built, whether or not it is shown.
 */
package com.allevan.android.goevent.modules.base.audio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.GOApps;

public class DeezerAppDialogBuilder {

    public static AlertDialog build(final Context context) {
        GOTextManager manager = GOTextManager.from(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(manager.getString(502309));

        // Not cancelable, so back presses and outside taps do not dismiss it; only its two buttons
        // close it.
        builder.setCancelable(false);
        builder.setMessage(manager.getString(502310));

        // A null listener means this button only dismisses the dialog.
        builder.setNegativeButton(manager.getString(502311), null);

        builder.setPositiveButton(manager.getString(502312), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The store URL with tracking parameters, which is opened with ACTION_VIEW.
                String storeUrl = GOApps.getDeezerPlayUtmUrl(context);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                context.startActivity(intent);
                GOMetricsManager.from(context).sendEvent("partner", "deezer", "/redirect_store/" + "from_popup_firstlogin", null);
            }
        });

        // Sent at build time, so a dialog created but never shown is still counted as shown.
        GOMetricsManager.from(context).sendEvent("partner", "deezer", "/show/popup_firstlogin", null);

        return builder.create();
    }

}
