package com.allevan.android.goevent.goframework;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.goframework.manager.GOColorManager;

/**
 * A modal one-fragment activity drawn over the screen it was opened from (translucent theme). With
 * BLUR_BACKGROUND that screen stays visible behind a dimmed ("black_75") background; otherwise the modal has the
 * application background.
 */
public class GOBlurModalOneFragmentActivity extends GCOneFragmentActivity {

    public static final String EXTRA_BLUR_BACKGROUND = "com.allevan.android.goevent.gcframework.extra.BLUR_BACKGROUND";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra the modal is not blurred.
        boolean blur = getIntent().getBooleanExtra(EXTRA_BLUR_BACKGROUND, false);
        // Set after super.onCreate, so it replaces any window background set there.
        getWindow().setBackgroundDrawable(new ColorDrawable(GOColorManager.from(this).getColor(blur ? "black_75" : "application_general_background")));
    }
}
