/*
 * Checks that the button background from GOColorManager is a state list using the second colour
 * key, here white, for the pressed state and the first key's colour for the plain enabled state.
 */
package com.allevan.android.goevent.goframework.manager;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GOColorManagerTest {

    @Test
    public void aButtonKeepsAWhiteStateColour() {
        GOColorManager colors = GOColorManager.from(RuntimeEnvironment.getApplication());
        StateListDrawable button = (StateListDrawable) colors.getButtonBackgroundDrawable("facebook", "white", null, null, 0, 0);
        // setState selects the child for enabled and pressed; getCurrent then returns that state's
        // GradientDrawable, whose solid colour is compared.
        button.setState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed});
        assertEquals(Color.WHITE, ((GradientDrawable) button.getCurrent()).getColor().getDefaultColor());
        button.setState(new int[]{android.R.attr.state_enabled});
        assertEquals(colors.getColor("facebook"), ((GradientDrawable) button.getCurrent()).getColor().getDefaultColor());
    }
}
