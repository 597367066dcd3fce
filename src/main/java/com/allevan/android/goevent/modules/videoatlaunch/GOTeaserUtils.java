package com.allevan.android.goevent.modules.videoatlaunch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;

/**
 * The festival's teaser video, played by the device's video player.
 */
public class GOTeaserUtils {

    public static final String TEASER_VIDEO_URL = GOWebServiceUtils.TEASER_HOST + "teaser.mp4";

    /** The teaser asked for by the user (an internal://teaser link). */
    public static Intent getTeaserIntent(Context context) {
        return getTeaserIntent(context, true);
    }

    /**
     * The intent playing the teaser; fromUser tells a teaser the user asked for from one shown at launch, which the
     * outside player plays alike.
     */
    public static Intent getTeaserIntent(Context context, boolean fromUser) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Data and type are set together, since setData alone clears the type and setType clears
        // the data. The MIME type lets video players take the link.
        intent.setDataAndType(Uri.parse(TEASER_VIDEO_URL), "video/mp4");
        return intent;
    }
}
