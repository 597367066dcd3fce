package com.allevan.android.goevent.modules.base.whatson;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.widget.GCPopup;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;

/**
 * The what's-on popup: the shows now and next (WhatsOnFragment) over a footer button that opens the full schedule
 * (the "shows" feature) in a modal screen.
 */
public class WhatsOnPopup extends GCPopup {

    private final TextView scheduleButton;

    public WhatsOnPopup(Activity activity) {
        super(activity);
        // Same row layout as the list, inflated against the footer only for its layout params.
        scheduleButton = (TextView) LayoutInflater.from(activity).inflate(R.layout.whatson_row, getFooterLayout(), false);
        scheduleButton.setTextColor(GOColorManager.from(activity).getColorStateListWithPressedColor("button_text"));
        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeatureHelper.FragmentIntent schedule = FeatureHelper.getFragmentIntentForFeature(getContext(), "shows");
                // Without a "shows" feature the button does nothing and the popup stays open.
                if (schedule != null) {
                    hide();
                    getContext().startActivity(FeatureHelper.createModalFragmentActivity(getContext(), schedule.clzz, schedule.args));
                }
            }
        });
        addFooterView(scheduleButton);
        // Sets the first text; the same call updates it when the texts change.
        refreshFooter();
    }

    /** Reads the footer's text again (after the texts changed). */
    public void refreshFooter() {
        scheduleButton.setText(GOTextManager.from(getContext()).getString(100123));
    }
}
