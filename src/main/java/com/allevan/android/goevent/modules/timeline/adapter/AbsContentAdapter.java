package com.allevan.android.goevent.modules.timeline.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allevan.android.goevent.modules.timeline.CompoundIndex;
import com.allevan.android.goevent.modules.timeline.TimelineView;
import com.allevan.android.goevent.modules.timeline.ViewDresser;
import com.allevan.android.goevent.modules.timeline.layout.AbsContinuousLayout;

import java.util.List;

/**
 * Makes the cell views of the timeline content, one per item of each row's list: inflated from
 * layoutRes, filled by the dresser, tapped through the click listener. A cell's view id is its
 * CompoundIndex as an int.
 */
public abstract class AbsContentAdapter {

    private final Activity activity;
    private final int layoutRes;
    private final ViewDresser.ContentDresser dresser;
    /**
     * Outer index is the row (CompoundIndex.index), inner index the item within that row
     * (innerIndex).
     */
    private final List<List<Object>> content;
    private final View.OnClickListener clickListener;

    protected AbsContentAdapter(Activity activity, int layoutRes, ViewDresser.ContentDresser dresser,
                                List<List<Object>> content, View.OnClickListener clickListener) {
        this.activity = activity;
        this.layoutRes = layoutRes;
        this.dresser = dresser;
        this.content = content;
        this.clickListener = clickListener;
    }

    public int getRowCount() {
        return content.size();
    }

    public int getInnerCount(int row) {
        return content.get(row).size();
    }

    public Object getItem(CompoundIndex position) {
        return content.get(position.index).get(position.innerIndex);
    }

    public View getView(CompoundIndex position, ViewGroup parent) {
        Object item = getItem(position);
        // Not attached here (false); the caller adds the view, while parent still supplies its
        // layout params.
        View view = LayoutInflater.from(activity).inflate(layoutRes, parent, false);
        // Runs before dressView, once per view, since this adapter never reuses views.
        dresser.afterInflateView(view, item);
        dresser.dressView(position, item, view, parent);
        // The click listener gets the cell's CompoundIndex back from this id. It replaces any id
        // set on the layout's root.
        view.setId(position.toInt());
        view.setOnClickListener(clickListener);
        return view;
    }

    /**
     * The layout placing this adapter's cells in the content.
     */
    public abstract AbsContinuousLayout createLayout(TimelineView.Sizes sizes);
}
