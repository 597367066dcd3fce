package com.allevan.android.goevent.gcframework.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.manager.GOImageManager;

/**
 * A screen's toolbar: injected into the bar (id gc_toolbar) of the screen's layout, it asks its listener for the
 * items (design image, id, title) and tells it which one was tapped.
 */
public class GCToolbar implements View.OnClickListener {

    public interface OnToolbarItemSelectedListener {

        /** Adds the items with toolbar.addItem. */
        void createToolbarOptions(GCToolbar toolbar);

        void onToolbarItemSelected(View view, int id);
    }

    private final Activity activity;
    private final OnToolbarItemSelectedListener listener;
    private ViewGroup bar;

    public GCToolbar(Activity activity, OnToolbarItemSelectedListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /** Fills the bar of rootView (a view group with the id gc_toolbar) with the listener's items. */
    public void inject(View rootView) {
        // rootView must hold a ViewGroup with the id gc_toolbar; the cast and the calls below need
        // it.
        bar = (ViewGroup) rootView.findViewById(R.id.gc_toolbar);
        // Cleared so that injecting again doesn't duplicate the items.
        bar.removeAllViews();
        listener.createToolbarOptions(this);
    }

    /**
     * Only valid after inject, which sets bar; createToolbarOptions runs at that point.
     */
    public void addItem(String designImageName, int id, String title) {
        ImageButton item = new ImageButton(activity);
        // This id is the one onToolbarItemSelected receives.
        item.setId(id);
        item.setImageDrawable(GOImageManager.from(activity).getDesignDrawable(designImageName));
        // With no background, only the image shows, without a button frame.
        item.setBackground(null);
        // The title isn't drawn; it serves only as the content description.
        item.setContentDescription(title);
        item.setOnClickListener(this);
        bar.addView(item);
    }

    @Override
    public void onClick(View view) {
        listener.onToolbarItemSelected(view, view.getId());
    }
}
