package com.allevan.android.goevent.gcframework.util;

import android.content.Context;
import android.widget.Toast;

public class GCToastUtils {

    /**
     * Shows text in a short toast. The style ("ERROR_DEFAULT", "DEFAULT_BACKGROUND") names the look the caller
     * asks for; both show as the platform toast.
     */
    public static void showShortToast(Context context, String text, String style) {
        // The toast is short for every style, and the text is shown as given.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
