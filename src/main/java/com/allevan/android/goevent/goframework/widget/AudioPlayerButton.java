/*
 * Draws a round audio button: the background oval, then the progress arc, then the icon for the
 * current state, centred on top. The state setter, progress setter and icon setters only store
 * their value and call invalidate(), so onDraw reads everything fresh on each redraw. The icons
 * are registered with this view as their callback, and the view passes its drawable state on to
 * them, so pressed or focused looks and drawable animations reach the screen.
 */
package com.allevan.android.goevent.goframework.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * The player's round button: the play, pause or stop icon of its state inside a progress ring (the elapsed part
 * of the track in the progress colour over the whole in the background colour); while loading, no icon and a
 * quarter of the ring.
 */
public class AudioPlayerButton extends View {

    public enum State {
        Play, Pause, Stop, Loading
    }

    /** The paints of the progress ring. */
    public class ProgressCircle {
        /**
         * Built while the outer view's fields are set up, after the View constructor, so
         * getResources() is ready here. The stroke is 3 dp, so a density of 2 gives 6 px. Both
         * paints keep Paint's default black until their colour setters are called.
         */
        private final Paint backgroundPaint = newRingPaint();
        private final Paint progressPaint = newRingPaint();

        public void setBackgroundPaintColor(int color) {
            backgroundPaint.setColor(color);
            invalidate();
        }

        public void setProgressPaintColor(int color) {
            progressPaint.setColor(color);
            invalidate();
        }
    }

    private final ProgressCircle progressCircle = new ProgressCircle();
    private final RectF ring = new RectF();
    private Drawable playDrawable;
    private Drawable pauseDrawable;
    private Drawable stopDrawable;
    private State state = State.Play;
    private int progress;

    public AudioPlayerButton(Context context) {
        super(context);
    }

    public AudioPlayerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Paint newRingPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        return paint;
    }

    public ProgressCircle getProgressCircle() {
        return progressCircle;
    }

    public void setPlayDrawable(Drawable drawable) {
        playDrawable = setUp(drawable);
    }

    public void setPauseDrawable(Drawable drawable) {
        pauseDrawable = setUp(drawable);
    }

    public void setStopDrawable(Drawable drawable) {
        stopDrawable = setUp(drawable);
    }

    private Drawable setUp(Drawable drawable) {
        if (drawable != null) {
            // The callback lets the drawable ask for redraws, and verifyDrawable must accept them.
            // Copying the current drawable state makes a pressed look apply at once. Passing null
            // removes that icon.
            drawable.setCallback(this);
            drawable.setState(getDrawableState());
        }
        invalidate();
        return drawable;
    }

    public void setState(State state) {
        this.state = state;
        if (state == State.Loading) {
            // Loading clears the progress, so the arc starts empty again once the state leaves
            // Loading.
            progress = 0;
        }
        invalidate();
    }

    /** @param percent Elapsed part of the track, 0 to 100. */
    public void setProgress(int percent) {
        // Out-of-range values are clamped: 150 becomes 100 and -5 becomes 0.
        progress = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        for (Drawable drawable : new Drawable[]{playDrawable, pauseDrawable, stopDrawable}) {
            if (drawable != null && drawable.isStateful()) {
                drawable.setState(getDrawableState());
            }
        }
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without these checks, View would ignore redraw requests from the three icons.
        return who == playDrawable || who == pauseDrawable || who == stopDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = progressCircle.backgroundPaint.getStrokeWidth();
        // The oval is inset by the full stroke width, so the stroke, which is centred on the
        // oval's edge, stays inside the view's bounds.
        ring.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(ring, progressCircle.backgroundPaint);
        if (state == State.Loading) {
            // An angle of -90 is the top of the circle, and the sweep runs clockwise.
            canvas.drawArc(ring, -90, 90, false, progressCircle.progressPaint);
            return;
        }
        // The float division keeps fractions: 33 gives 118.8 degrees.
        canvas.drawArc(ring, -90, progress * 360 / 100f, false, progressCircle.progressPaint);
        Drawable icon = state == State.Play ? playDrawable : state == State.Pause ? pauseDrawable : stopDrawable;
        if (icon != null) {
            // The icon is a square half the view's shorter side, centred: a 100x60 view gives size
            // 30, left 35, top 15.
            int size = (int) (Math.min(getWidth(), getHeight()) / 2f);
            int left = (getWidth() - size) / 2;
            int top = (getHeight() - size) / 2;
            icon.setBounds(left, top, left + size, top + size);
            icon.draw(canvas);
        }
    }
}
