package com.allevan.android.goevent.gcframework.view.animation;

import android.view.animation.Animation;

/**
 * An AnimationListener doing nothing, so callers override only the callbacks they need.
 */
public class SimpleAnimationListener implements Animation.AnimationListener {

    /**
     * All three callbacks do nothing; a subclass that overrides one leaves the other two inert.
     */
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
