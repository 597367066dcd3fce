/*
 * Draws a time label marker at a horizontal pixel position over the timeline content, shifted by
 * the content view's current scroll. The marker view is inflated in init but never added as a
 * child, so onMeasure, onLayout and onDraw measure, place and paint it by hand.
 * setTimeLinePosition stores the position and text and then redraws. onSynchronizedScroll redraws
 * so the marker follows horizontal scrolling. init must run before the first draw, because onDraw
 * reads contentView.
 */
package com.allevan.android.goevent.modules.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.util.GCScrollListener;
import com.allevan.android.goevent.gcframework.util.GCScrollNotifier;
import com.allevan.android.goevent.goframework.manager.GOColorManager;

/*
    TimeLineWhatson
    Custom view to show the current time line in the compound view.

*/
public class TimeLineWhatson extends FrameLayout implements GCScrollNotifier {

	private View whatsonView;
	private TextView timeView;
	
	private int whatsonWidth;
	private ContentView contentView;
	
	// Current position of the time line.
	private int linePosition;


	//Constructor
	public TimeLineWhatson(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A FrameLayout skips onDraw by default; turning drawing on lets the marker be painted
		// there.
		setWillNotDraw(false);
	}


	public void init(ContentView contentView) {
		this.contentView = contentView;
		whatsonView = LayoutInflater.from(getContext()).inflate(R.layout.timeline_vertical_whatson, TimeLineWhatson.this, false);
		whatsonWidth = this.getContext().getResources().getDimensionPixelSize(R.dimen.timeline_whatson_width);
		
		timeView = (TextView) whatsonView.findViewById(R.id.time);
		timeView.setTextColor(GOColorManager.from(getContext()).getColor("white"));
		timeView.setBackgroundColor(GOColorManager.from(getContext()).getColor("timeline_whatson"));
	}


	/**
	 * Change the position of whatsonView and the displayed time.
	 */
	public void setTimeLinePosition(int position, String time) {
		this.linePosition = position;
		this.timeView.setText(time);
		this.invalidate();
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (whatsonView != null) {
			// Centers the marker on linePosition in content coordinates, then shifts by the
			// scroll. For example, position 300, content left 100, marker width 20 and scroll 250
			// give 300 + 100 - 10 - 250 = 140.
			int translateX = linePosition + this.contentView.getLeft() - (whatsonWidth / 2) - this.contentView.getScrollX();

			canvas.save();
			canvas.translate(translateX, 0);
			whatsonView.draw(canvas);
			canvas.restore();
		}
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (whatsonView != null) {
			// The width is forced to whatsonWidth, while the height follows this view's own height
			// spec.
			whatsonView.measure(MeasureSpec.makeMeasureSpec(whatsonWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}


	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (whatsonView != null) {
			// The marker spans the same top and bottom values this view receives.
			whatsonView.layout(0, top, whatsonWidth, bottom);
		}
	}


	@Override
	public void setScrollListener(GCScrollListener listener) {
	}


	@Override
	public GCScrollListener getScrollListener() {
		return null;
	}


	@Override
	public void onSynchronizedScroll(int dx, int dy) {
		// The scroll deltas are ignored because onDraw reads the content view's scroll directly.
		invalidate();
	}
}
