package com.allevan.android.goevent.goframework.manager;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GOColorManagerTest {

    private static final int[] ENABLED = {android.R.attr.state_enabled};
    private static final int[] PRESSED = {android.R.attr.state_enabled, android.R.attr.state_pressed};
    private static final int[] DISABLED = {};

    @Test
    public void themeColoursStateListsAndButtons() {
        GOColorManager colors = GOColorManager.from(RuntimeEnvironment.getApplication());
        assertEquals(0xFFE04E39, colors.getColor("menubar_global"));
        assertEquals(0, colors.getColor("no_such_colour"));

        ColorStateList text = colors.getButtonTextColorStateList();
        assertEquals(colors.getColor("button_text"), text.getColorForState(ENABLED, 1));
        assertEquals(colors.getColor("button_text_pressed"), text.getColorForState(PRESSED, 1));
        assertEquals(colors.getColor("button_text_disabled"), text.getColorForState(DISABLED, 1));

        StateListDrawable button = (StateListDrawable) colors.getButtonBackgroundRectDrawable(true);
        button.setState(PRESSED);
        GradientDrawable pressed = (GradientDrawable) button.getCurrent();
        assertEquals(colors.getColor("button_background_pressed"), pressed.getColor().getDefaultColor());
        assertEquals(RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(
                com.allevan.android.goevent.R.dimen.button_radius_size), pressed.getCornerRadius(), 0f);
        button.setState(DISABLED);
        assertEquals(colors.getColor("button_background_disabled"),
                ((GradientDrawable) button.getCurrent()).getColor().getDefaultColor());
    }
}
