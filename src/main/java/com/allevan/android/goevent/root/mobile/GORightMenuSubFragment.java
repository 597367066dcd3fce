package com.allevan.android.goevent.root.mobile;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawableAutoPressed;
import com.allevan.android.goevent.gcframework.widget.StatefulView;
import com.allevan.android.goevent.goframework.manager.GOColorManager;

/**
 * A page of the right menu (RightMenuFragment). The page shows its state (empty, error) in a StatefulView and, while
 * that state shows, the buttons added to its "empty or one" zone.
 */
public abstract class GORightMenuSubFragment extends Fragment {

    protected StatefulView statefullView;
    protected ViewGroup mEmptyOrOneLayout;

    /** The page was shown again in the right menu. */
    protected void onPageChanged() {
    }

    /** Reloads the page's content. */
    protected abstract void specificRefresh();

    protected void refresh() {
        specificRefresh();
    }

    /** The event data changed over the air. */
    public void refreshAfterOTA() {
        // Goes through refresh, so a subclass overriding refresh also sees reloads after an
        // update.
        refresh();
    }

    /** Finds the page's StatefulView in its view. */
    protected void dressStatefullView(View view, Context context) {
        // The view must hold R.id.stateful_view; otherwise statefullView stays null and the button
        // zone stays hidden.
        statefullView = (StatefulView) view.findViewById(R.id.stateful_view);
    }

    /** Shows the zone's buttons while the page shows its state rather than content. */
    protected void updateEmptyOrOneView() {
        if (mEmptyOrOneLayout != null) {
            // The zone shows only while the state view is visible and the zone holds at least one
            // button.
            boolean stateShown = statefullView != null && statefullView.getVisibility() == View.VISIBLE;
            mEmptyOrOneLayout.setVisibility(stateShown && mEmptyOrOneLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /** Adds a button (the design image before the text, both in the colour) to the "empty or one" zone. */
    protected void addEmptyButton(String text, String designImage, String colorName, View.OnClickListener listener) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(GOColorManager.from(getContext()).getColorStateListWithPressedColor(colorName));
        button.setCompoundDrawablesWithIntrinsicBounds(new AutoColorDrawableAutoPressed(getContext(), designImage, colorName), null, null, null);
        button.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.cell_padding));
        button.setPadding(0, getResources().getDimensionPixelSize(R.dimen.cell_padding), 0, 0);
        button.setOnClickListener(listener);
        // mEmptyOrOneLayout must be set before any button is added; only updateEmptyOrOneView
        // checks it for null.
        mEmptyOrOneLayout.addView(button);
        updateEmptyOrOneView();
    }
}
