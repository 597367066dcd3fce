package com.allevan.android.goevent.modules.timeline.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allevan.android.goevent.modules.timeline.ViewDresser;

import java.util.List;

/**
 * Makes the header views of a timeline axis (hours or venues) from layoutRes, filled by the dresser.
 */
public class HeaderAdapter {

    private final Activity activity;
    private final int layoutRes;
    private final ViewDresser.HeaderDresser dresser;
    private final List<Object> data;
    private final View.OnClickListener clickListener;

    /**
     * @param clickListener Told of taps on a header, whose view id is its position; null when
     *                      headers are not tappable.
     */
    public HeaderAdapter(Activity activity, int layoutRes, ViewDresser.HeaderDresser dresser, List<Object> data,
                         View.OnClickListener clickListener) {
        this.activity = activity;
        this.layoutRes = layoutRes;
        this.dresser = dresser;
        this.data = data;
        this.clickListener = clickListener;
    }

    public int getCount() {
        return data.size();
    }

    public View getView(int position, ViewGroup parent) {
        // Each call inflates a new view; HeaderView calls it once per position.
        View view = LayoutInflater.from(activity).inflate(layoutRes, parent, false);
        dresser.dressView(position, data.get(position), view);
        // Without a listener, the layout's own id is kept and the header is not tappable.
        if (clickListener != null) {
            view.setId(position);
            view.setOnClickListener(clickListener);
        }
        return view;
    }
}
