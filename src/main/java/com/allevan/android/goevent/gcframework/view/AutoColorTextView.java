package com.allevan.android.goevent.gcframework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView used with colour state lists and auto-coloured compound drawables (AutoColorDrawable), which follow
 * its pressed state.
 */
public class AutoColorTextView extends TextView {

    /**
     * Adds no behaviour; the three constructors mirror TextView's so the view can be built in code
     * or inflated.
     */
    public AutoColorTextView(Context context) {
        super(context);
    }

    public AutoColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoColorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
