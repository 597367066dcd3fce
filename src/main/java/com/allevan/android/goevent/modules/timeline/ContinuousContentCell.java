/*
 * Timeline content cell that shows a show's title and subtitle over a stroked, selectable
 * background taken from the color manager. init must be called after the layout's children exist
 * and before dress, because dress writes into the text views that init looks up. Calling dress
 * first leaves both views null.
 */
package com.allevan.android.goevent.modules.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.goframework.manager.GOColorManager;

public class ContinuousContentCell extends LinearLayout {

    private TextView titleView;
    private TextView subtitleView;

    public ContinuousContentCell(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }


    public void init() {

        GCViewUtils.setBackground(this,
                GOColorManager.from(getContext()).getStrokedButtonBackgroundDrawable(
                "timeline_cell_background",
                "timeline_cell_background_selected",
                "timeline_cell_border",
                0));

        titleView = (TextView) findViewById(R.id.title);
        subtitleView = (TextView) findViewById(R.id.subtitle);
    }


    public void dress(final TimelineShow show) {
        titleView.setText(show.title);
        subtitleView.setText(show.subtitle);
    }
}
