package com.allevan.android.goevent.modules.base.discover;

import android.content.Context;
import android.graphics.drawable.LevelListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.allevan.android.goevent.goframework.manager.GOImageManager;

/**
 * Play button of a Discover cell. Its image level tells its state: 0 stopped (play image),
 * 1 playing and pausable (pause image), 2 loading, 3 playing a stream that can only be stopped
 * (stop image).
 */
public class DiscoverPlayerButton extends ImageView {

    public DiscoverPlayerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        GOImageManager images = GOImageManager.from(context);
        // Each level maps to exactly one image; a level outside 0 to 3 matches none and the button
        // shows nothing.
        LevelListDrawable states = new LevelListDrawable();
        states.addLevel(0, 0, images.getDesignDrawable("discover_player_play"));
        states.addLevel(1, 1, images.getDesignDrawable("discover_player_pause"));
        states.addLevel(2, 2, images.getDesignDrawable("discover_player_loading"));
        states.addLevel(3, 3, images.getDesignDrawable("discover_player_stop"));
        setImageDrawable(states);
    }

    /**
     * pausable picks level 1, the pause image; otherwise level 3, the stop image, for a stream
     * that can only be stopped.
     */
    public void setPlaying(boolean pausable) {
        setImageLevel(pausable ? 1 : 3);
    }

    public void setLoading() {
        setImageLevel(2);
    }

    public void setStopped() {
        setImageLevel(0);
    }
}
