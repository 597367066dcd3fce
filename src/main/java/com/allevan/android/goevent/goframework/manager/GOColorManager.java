package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.graphics.ColorUtils;
import android.util.StateSet;
import android.widget.ListView;

import com.allevan.android.goevent.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

/**
 * This Manager stores colors at runtime and provides the shortcuts for
 * defining background drawable or ColorStateList for system views.
 */
public class GOColorManager implements GOManager {

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     *
     * Static
     *
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    /**
     * The alpha modifier to apply to get a pressed color version.
     */
    public static final double PRESSED_ALPHA_MODIFIER = 0.5;

    /**
     * The single instance of the manager.
     */
    private static GOColorManager instance;

    /**
     * Get the current GOColorManager instance.
     *
     * @param context The Context in which to work.
     * @return GOColorManager The single instance of the manager.
     */
    public static GOColorManager from(Context context) {
        // Create the instance if needed
        if (instance == null) {
            // The first Context passed in fixes the instance for the whole process; later calls
            // ignore their argument. The check is not synchronized, so concurrent first calls
            // could build two instances.
            instance = new GOColorManager(context);
        }

        // Return it
        return instance;
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     *
     * Public
     *
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    /**
     * Constructor.
     *
     * @param context The Context used to load resource.
     */
    GOColorManager(Context context) {
        // Init members
        colorStateListCache = new HashMap<>();
        colorValues = new HashMap<>();

        // Get context
        appContext = context.getApplicationContext();
        // Falls back to the given Context when no application Context is available, so resources
        // can still be loaded.
        if (appContext == null) {
            appContext = context;
        }

        // Build the color array
        Field[] colorFieldTable = R.color.class.getDeclaredFields();
        // Names and values are kept in parallel arrays indexed by field order, so entry i of each
        // table describes the same R.color field.
        String[] colorNameTable = new String[colorFieldTable.length];
        int[] colorIntTable = new int[colorFieldTable.length];

        // For each color, build its value
        for (int i = 0; i < colorFieldTable.length; i++) {
            // Store the color name
            colorNameTable[i] = colorFieldTable[i].getName();

            // Any failure, such as a field that is not an int or an id that does not resolve to a
            // color, stores 0, which getColor callers cannot tell from a real transparent color.
            try {
                // Store the int value
                colorIntTable[i] = context.getResources().getColor(colorFieldTable[i].getInt(null));
            } catch (Exception e) {
                // The color resource is not a valid color
                colorIntTable[i] = 0;
            }
        }

        // For each init color item, store the color
        for (int i = 0; i < colorFieldTable.length; i++) {
            // Field names are unique within R.color, so no later entry overwrites an earlier one
            // here.
            colorValues.put(colorNameTable[i], colorIntTable[i]);
        }
    }

    /**
     * Get the color stored by the given name.
     *
     * @param colorName The name of the color.
     * @return int The simple color.
     */
    public final int getColor(String colorName) {
        // Unknown or null names yield 0, which is fully transparent black, rather than an
        // exception.
        if (colorName == null || !colorValues.containsKey(colorName)) {
            return 0;
        } else {
            return colorValues.get(colorName);
        }
    }

    /**
     * Remove the list separator on a ListView.
     *
     * @param listView The ListView to remove the separator.
     */
    public final void removeDefaultListSeparatorColor(ListView listView) {
        // Both calls are needed: clearing the drawable alone would still leave a gap of the
        // divider height between rows.
        listView.setDivider(null);
        listView.setDividerHeight(0);
    }

    /**
     * Set the list separator color on a ListView.
     *
     * @param listView  The ListView to update the separator.
     * @param colorName The name of the color to define as a separator color.
     */
    public final void setListSeparatorColor(ListView listView, String colorName) {
        // Set the divider color
        listView.setDivider(
                new InsetDrawable(
                    createSolidDrawable(getColor(colorName)),
                    appContext.getResources().getDimensionPixelSize(R.dimen.cell_padding),
                    0,
                    appContext.getResources().getDimensionPixelSize(R.dimen.cell_padding),
                    0
                )
        );

        // Define the divider height
        listView.setDividerHeight(appContext.getResources().getDimensionPixelSize(R.dimen.divider_height));
    }

    /**
     * Get the ColorStateList for a button text using current colors.
     *
     * @return ColorStateList The ColorStateList for the text.
     */
    public final ColorStateList getButtonTextColorStateList() {
        return getButtonTextColorStateList("button_text", "button_text_pressed", "button_text_disabled");
    }

    /**
     * Get the ColorStateList for a button text.
     *
     * @param textColor         The text color.
     * @param textColorPressed  The text color pressed.
     * @param textColorDisabled The text color disabled.
     * @return ColorStateList The ColorStateList for the text.
     */
    public final ColorStateList getButtonTextColorStateList(int textColor, int textColorPressed, int textColorDisabled) {
        // Avoid recreation creating id
        String colorStateListId = String.format(Locale.US, "%d-%d-%d", textColor, textColorPressed, textColorDisabled);

        // Try to retrieve from cache default states without a single id reference
        WeakReference<ColorStateList> colorStateListCacheReference = colorStateListCache.get(colorStateListId);
        // A cached entry is reused only while something else still holds the ColorStateList; once
        // it is collected the entry stays in the map but is rebuilt here.
        if (colorStateListCacheReference != null) {
            ColorStateList colorStateList = colorStateListCacheReference.get();
            if (colorStateList != null) {
                return colorStateList;
            }
        }

        // Define default state
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{android.R.attr.state_pressed}, // pressed
                StateSet.WILD_CARD // default
        };

        // Set the related color
        int colors[] = new int[]{
                textColorDisabled,
                textColorPressed,
                textColor
        };

        // Create the ColorStateList
        ColorStateList colorStateList = new ColorStateList(states, colors);
        // Only a weak reference is cached, so the cache never keeps a ColorStateList alive by
        // itself.
        colorStateListCache.put(colorStateListId, new WeakReference<>(colorStateList));

        return colorStateList;
    }

    /**
     * Get the ColorStateList for a button text.
     *
     * @param textColorName         The text color.
     * @param textColorNamePressed  The text color pressed.
     * @param textColorNameDisabled The text color disabled.
     * @return ColorStateList The ColorStateList for the text.
     */
    public final ColorStateList getButtonTextColorStateList(String textColorName, String textColorNamePressed, String textColorNameDisabled) {
        return getButtonTextColorStateList(
                getColor(textColorName),
                getColor(textColorNamePressed),
                getColor(textColorNameDisabled)
        );
    }

    /**
     * Get the Rect (optionally rounded) background Drawable for a button with current colors.
     *
     * @param rounded If the button should be rounded or not.
     * @return Drawable The background Drawable.
     */
    public final Drawable getButtonBackgroundRectDrawable(boolean rounded) {
        // A radius id of 0 leaves the corners square.
        return getButtonBackgroundDrawable("button_background", "button_background_pressed", "button_background_selected", "button_background_disabled", GradientDrawable.RECTANGLE, rounded ? R.dimen.button_radius_size : 0);
    }

    /**
     * Get the Rounded Rect background Drawable for a button with current colors.
     *
     * @param radiusSizeDimensionResourceId The dimension resource id of the desired radius.
     * @return Drawable The background Drawable.
     */
    public final Drawable getButtonBackgroundRoundedRectDrawable(int radiusSizeDimensionResourceId) {
        return getButtonBackgroundDrawable("button_background", "button_background_pressed", "button_background_selected", "button_background_disabled", GradientDrawable.RECTANGLE, radiusSizeDimensionResourceId);
    }

    /**
     * Get the Rect background Drawable for a button with current colors.
     * ShapeId can be GradientDrawable.RECTANGLE or GradientDrawable.OVAL
     *
     * @param shapeId The shape of the drawable.
     * @return Drawable The background Drawable.
     */
    public final Drawable getButtonBackgroundDrawable(int shapeId) {
        return getButtonBackgroundDrawable("button_background", "button_background_pressed", "button_background_selected", "button_background_disabled", shapeId, 0);
    }

    /**
     * Get the rounded rect background Drawable for a button.
     *
     * @param normalColorName   The normal state color.
     * @param pressedColorName  The pressed state color.
     * @param selectedColorName The selected state color.
     * @param disabledColorName The disabled state color.
     * @param shapeId           The GradientDrawable shape id. Can be GradientDrawable.RECTANGLE or GradientDrawable.OVAL
     * @return Drawable The background Drawable.
     */
    public final Drawable getButtonRoundedBackgroundDrawable(String normalColorName, String pressedColorName, String selectedColorName, String disabledColorName, int shapeId) {
        return getButtonBackgroundDrawable(normalColorName, pressedColorName, selectedColorName, disabledColorName, shapeId, R.dimen.button_radius_size);
    }

    /**
     * Get the background Drawable for a button.
     *
     * @param normalStateColor   The normal state color.
     * @param pressedStateColor  The pressed state color. null skips this state.
     * @param selectedStateColor The selected state color. null skips this state.
     * @param disabledStateColor The disabled state color. null skips this state.
     * @param shapeId            The GradientDrawable shape id. Can be GradientDrawable.RECTANGLE or GradientDrawable.OVAL
     * @param roundedResId       The dimension resource id of the corner radius. Use 0 for no rounded corner.
     * @return Drawable The background Drawable.
     */
    public final Drawable getButtonBackgroundDrawable(int normalStateColor, Integer pressedStateColor, Integer selectedStateColor, Integer disabledStateColor, int shapeId, int roundedResId) {
        // Create the state list drawable
        StateListDrawable drawable = new StateListDrawable();

        // Add disabled state
        if (disabledStateColor != null) {
            // Order matters because StateListDrawable uses the first matching entry: disabled wins
            // over pressed, pressed over focused or selected, and the wild card must stay last.
            drawable.addState(new int[]{-android.R.attr.state_enabled}, createShapeDrawable(disabledStateColor, shapeId, roundedResId));
        }

        // Add pressed state
        if (pressedStateColor != null) {
            drawable.addState(new int[]{android.R.attr.state_pressed}, createShapeDrawable(pressedStateColor, shapeId, roundedResId));
        }

        // Add selected states
        if (selectedStateColor != null) {
            // Focused and selected get the same color, so keyboard focus looks the same as
            // selection.
            drawable.addState(new int[]{android.R.attr.state_focused}, createShapeDrawable(selectedStateColor, shapeId, roundedResId));
            drawable.addState(new int[]{android.R.attr.state_selected}, createShapeDrawable(selectedStateColor, shapeId, roundedResId));
        }

        // Add wild card state
        drawable.addState(StateSet.WILD_CARD, createShapeDrawable(normalStateColor, shapeId, roundedResId));

        return drawable;
    }

    /**
     * Get the background Drawable for a button.
     *
     * @param normalStateColorName   The normal state color.
     * @param pressedStateColorName  The pressed state color. It can be null in which case the state is not added.
     * @param selectedStateColorName The selected state color. It can be null in which case the state is not added.
     * @param disabledStateColorName The disabled state color. It can be null in which case the state is not added.
     * @param shapeId                The GradientDrawable shape id. Can be GradientDrawable.RECTANGLE or GradientDrawable.OVAL
     * @param roundedResId           The dimension resource id of the corner radius. Use 0 for no rounded corner.
     * @return Drawable The background Drawable.
     */
    public final Drawable getButtonBackgroundDrawable(String normalStateColorName, String pressedStateColorName, String selectedStateColorName, String disabledStateColorName, int shapeId, int roundedResId) {
        // Check color
        if (normalStateColorName == null) {
            // Without a normal color there is no wild-card entry, so null is returned instead of
            // an empty drawable.
            return null;
        }

        // Missing state colors are passed as null so their states are skipped
        return getButtonBackgroundDrawable(
                getColor(normalStateColorName),
                pressedStateColorName != null ? Integer.valueOf(getColor(pressedStateColorName)) : null,
                selectedStateColorName != null ? Integer.valueOf(getColor(selectedStateColorName)) : null,
                disabledStateColorName != null ? Integer.valueOf(getColor(disabledStateColorName)) : null,
                shapeId,
                roundedResId
        );
    }

    /**
     * Get the background Drawable for a button, with the pressed color calculated from the normal color.
     *
     * @param normalStateColorName The normal state color.
     * @param dimensionResourceId  The dimension resource id of the desired radius.
     * @return Drawable The background Drawable.
     */
    public final Drawable getButtonRoundedBackgroundDrawableAutoPressed(String normalStateColorName, int dimensionResourceId) {
        // Unlike the name-based overload, the selected and disabled states are always added.
        return getButtonBackgroundDrawable(
                getColor(normalStateColorName),
                colorNameAsPressedColor(normalStateColorName),
                getColor("button_background_selected"),
                getColor("button_background_disabled"),
                GradientDrawable.RECTANGLE,
                dimensionResourceId
        );
    }

    /**
     * Get the Shaped (optionally rounded) stroked background Drawable for a button.
     *
     * @param normalStateColorName   The normal state color.
     * @param pressedStateColorName  The pressed state color. It can be null in which case no pressed, focused or selected state is added.
     * @param disabledStateColorName The disabled state color.
     * @param strokedColorName       The stroke color named.
     * @param dimensionResId         The dimension resource id of the desired radius. 0 will remove the rounded corners.
     * @return Drawable The stroked background Drawable.
     */
    public final Drawable getStrokedButtonBackgroundDrawable(String normalStateColorName, String pressedStateColorName, String disabledStateColorName, String strokedColorName, int dimensionResId) {
        // Check color
        if (normalStateColorName == null || strokedColorName == null) {
            // Every state uses the stroke, so a missing stroke name aborts the whole drawable just
            // as a missing normal color does.
            return null;
        }

        // Create the state list drawable
        StateListDrawable drawable = new StateListDrawable();

        // Add disabled state
        if (disabledStateColorName != null) {
            drawable.addState(new int[]{-android.R.attr.state_enabled}, createStrokedDrawable(getColor(disabledStateColorName), getColor(strokedColorName), dimensionResId));
        }

        // Add pressed state
        if (pressedStateColorName != null) {
            // Pressed, focused and selected share one color; each entry still gets its own
            // drawable instance.
            drawable.addState(new int[]{android.R.attr.state_pressed}, createStrokedDrawable(getColor(pressedStateColorName), getColor(strokedColorName), dimensionResId));
            drawable.addState(new int[]{android.R.attr.state_focused}, createStrokedDrawable(getColor(pressedStateColorName), getColor(strokedColorName), dimensionResId));
            drawable.addState(new int[]{android.R.attr.state_selected}, createStrokedDrawable(getColor(pressedStateColorName), getColor(strokedColorName), dimensionResId));
        }

        // Add wild card state
        drawable.addState(StateSet.WILD_CARD, createStrokedDrawable(getColor(normalStateColorName), getColor(strokedColorName), dimensionResId));

        return drawable;
    }

    /**
     * Get the Shaped (optionally rounded) stroked background Drawable for a button.
     * The pressed color is also used for the disabled state.
     *
     * @param normalStateColorName  The normal state color.
     * @param pressedStateColorName The pressed state color.
     * @param strokedColorName      The stroke color named.
     * @param dimensionResId        The dimension resource id of the desired radius. 0 will remove the rounded corners.
     * @return Drawable The stroked background Drawable.
     */
    public final Drawable getStrokedButtonBackgroundDrawable(String normalStateColorName, String pressedStateColorName, String strokedColorName, int dimensionResId) {
        return getStrokedButtonBackgroundDrawable(normalStateColorName, pressedStateColorName, pressedStateColorName, strokedColorName, dimensionResId);
    }

    /**
     * Get the Shaped (optionally rounded) stroked background Drawable for a button using an auto-generated pressed state.
     * Will use current colors.
     *
     * @param rounded If the button should be rounded or not.
     * @return Drawable The background Drawable.
     */
    public final Drawable getStrokedButtonBackgroundDrawableAutoPressed(boolean rounded) {
        // The stroke color name is fixed here, so this shortcut always uses that single configured
        // color.
        return getStrokedButtonBackgroundDrawableAutoPressed("rightMenu_favoritesZone_text", rounded ? R.dimen.button_radius_size : 0);
    }

    /**
     * Get the Shaped (optionally rounded) stroked background Drawable for a button using an auto-generated pressed state.
     *
     * @param strokedColorName The stroke color name.
     * @param dimensionResId   The dimension resource id of the desired radius. 0 will remove the rounded corners.
     * @return Drawable The background Drawable.
     */
    public final Drawable getStrokedButtonBackgroundDrawableAutoPressed(String strokedColorName, int dimensionResId) {
        // Check color
        if (strokedColorName == null) {
            return null;
        }

        // Get the base color as int
        int baseAsIntColor = getColor(strokedColorName);

        // Create the state list drawable
        StateListDrawable drawable = new StateListDrawable();

        // Add pressed state
        drawable.addState(new int[]{android.R.attr.state_pressed}, createStrokeOnlyDrawable(colorAsPressed(baseAsIntColor), dimensionResId));

        // Add wild card state
        drawable.addState(StateSet.WILD_CARD, createStrokeOnlyDrawable(baseAsIntColor, dimensionResId));

        return drawable;
    }

    /**
     * Get the ColorStateList for a text based on normal, pressed and selected color.
     *
     * @param normalColorName   The normal color name.
     * @param pressedColorName  The pressed color name. It can be null in which case no pressed state is added.
     * @param selectedColorName The selected state color.
     * @return ColorStateList The color list.
     */
    public final ColorStateList getColorStateList(String normalColorName, String pressedColorName, String selectedColorName) {
        // Check color
        if (normalColorName == null) {
            return null;
        }

        // Return the color state list
        return getColorStateList(getColor(normalColorName), getColor(pressedColorName), getColor(selectedColorName));
    }

    /**
     * Get the ColorStateList for a text based on normal and pressed color.
     *
     * @param normalColorName  The normal color name.
     * @param pressedColorName The pressed color name. It can be null in which case no pressed state is added.
     * @return ColorStateList The color list.
     */
    public final ColorStateList getColorStateList(String normalColorName, String pressedColorName) {
        return getColorStateList(normalColorName, pressedColorName, null);
    }

    /**
     * Get the ColorStateList for a text based on normal color only.
     *
     * @param normalColorName The normal color name.
     * @return ColorStateList The color list.
     */
    public final ColorStateList getColorStateList(String normalColorName) {
        return getColorStateList(normalColorName, null);
    }

    /**
     * Get the ColorStateList for a text based on normal, pressed and selected color.
     *
     * @param normalColor   The normal color.
     * @param pressedColor  The pressed color.
     * @param selectedColor The selected state color. It can be 0.
     * @return ColorStateList The color list.
     */
    public final ColorStateList getColorStateList(int normalColor, int pressedColor, int selectedColor) {
        // Avoid recreation creating id
        String colorStateListId = String.format(Locale.US, "%d-%d-%d-%d", normalColor, pressedColor, selectedColor, pressedColor);

        // Try to retrieve from cache default states without a single id reference
        WeakReference<ColorStateList> colorStateListCacheReference = colorStateListCache.get(colorStateListId);
        if (colorStateListCacheReference != null) {
            ColorStateList colorStateList = colorStateListCacheReference.get();
            if (colorStateList != null) {
                return colorStateList;
            }
        }

        // Initialize members
        int[][] states;
        int[] colors;

        // A value of 0 means the state is absent, so a real fully transparent color cannot be used
        // as a pressed or selected color.
        if (pressedColor != 0) {
            if (selectedColor != 0) {
                // Inside the outer branch pressedColor is already non-zero, so this test is always
                // true and its else part never runs.
                if (pressedColor != 0) {
                    // Define default state
                    states = new int[][]{
                            new int[]{android.R.attr.state_pressed}, // pressed
                            new int[]{android.R.attr.state_selected}, // selected
                            new int[]{android.R.attr.state_focused}, // focused
                            StateSet.WILD_CARD // default
                    };

                    // Set the related color
                    colors = new int[]{
                            pressedColor,
                            selectedColor,
                            pressedColor,
                            normalColor
                    };
                } else {
                    // Define default state
                    states = new int[][]{
                            new int[]{android.R.attr.state_pressed}, // pressed
                            new int[]{android.R.attr.state_selected}, // selected
                            StateSet.WILD_CARD // default
                    };

                    // Set the related color
                    colors = new int[]{
                            pressedColor,
                            selectedColor,
                            normalColor
                    };
                }
            } else {
                // This inner test is always true here as well; focused reuses the pressed color.
                if (pressedColor != 0) {
                    // Define default state
                    states = new int[][]{
                            new int[]{android.R.attr.state_pressed}, // pressed
                            new int[]{android.R.attr.state_focused}, // focused
                            StateSet.WILD_CARD // default
                    };

                    // Set the related color
                    colors = new int[]{
                            pressedColor,
                            pressedColor,
                            normalColor
                    };
                } else {
                    // Define default state
                    states = new int[][]{
                            new int[]{android.R.attr.state_pressed}, // pressed
                            StateSet.WILD_CARD // default
                    };

                    // Set the related color
                    colors = new int[]{
                            pressedColor,
                            normalColor
                    };
                }
            }
        } else {
            if (selectedColor != 0) {
                // pressedColor is 0 on this side, so this test is always false and only the
                // selected and default states are built.
                if (pressedColor != 0) {
                    // Define default state
                    states = new int[][]{
                            new int[]{android.R.attr.state_selected}, // selected
                            new int[]{android.R.attr.state_focused}, // focused
                            StateSet.WILD_CARD // default
                    };

                    // Set the related color
                    colors = new int[]{
                            selectedColor,
                            pressedColor,
                            normalColor
                    };
                } else {
                    // Define default state
                    states = new int[][]{
                            new int[]{android.R.attr.state_selected}, // selected
                            StateSet.WILD_CARD // default
                    };

                    // Set the related color
                    colors = new int[]{
                            selectedColor,
                            normalColor
                    };
                }
            } else {
                // Always false too, so with both colors at 0 the list holds only the normal color.
                if (pressedColor != 0) {
                    // Define default state
                    states = new int[][]{
                            new int[]{android.R.attr.state_focused}, // focused
                            StateSet.WILD_CARD // default
                    };

                    // Set the related color
                    colors = new int[]{
                            pressedColor,
                            normalColor
                    };
                } else {
                    // Define default state
                    states = new int[][]{
                            StateSet.WILD_CARD // default
                    };

                    // Set the related color
                    colors = new int[]{
                            normalColor
                    };
                }
            }
        }

        // Create the ColorStateList
        ColorStateList colorStateList = new ColorStateList(states, colors);
        // The cache key holds each color in decimal. For example 255, 127, 0 gives the key
        // "255-127-0-127", which cannot clash with the three-part button keys.
        colorStateListCache.put(colorStateListId, new WeakReference<>(colorStateList));

        return colorStateList;
    }

    /**
     * Get the ColorStateList to add pressed state to a normal color.
     *
     * @param baseColorName The base color name.
     * @return ColorStateList The color state list
     */
    public final ColorStateList getColorStateListWithPressedColor(String baseColorName) {
        int baseColor = getColor(baseColorName);
        // The same faded color is used for pressed and selected, so the list gets pressed,
        // selected, focused and default entries, unless the base alpha is below 2 and the pressed
        // color comes out as 0.
        int pressedColor = colorAsPressed(baseColor);
        return getColorStateList(baseColor, pressedColor, pressedColor);
    }

    /**
     * Get the StateListDrawable to create a simple color background with normal state only.
     *
     * @param normalColorId The color for normal state.
     * @return StateListDrawable The state list drawable
     */
    public final StateListDrawable getStateListColorDrawable(String normalColorId) {
        return getStateListColorDrawable(normalColorId, null);
    }

    /**
     * Get the StateListDrawable to create a simple color background with pressed state.
     * Selected state is set to normal.
     *
     * @param normalColorId The color for normal state.
     * @param pressedColorId The color for pressed state.
     * @return StateListDrawable The pressed state list drawable
     */
    public final StateListDrawable getStateListColorDrawable(String normalColorId, String pressedColorId) {
        return getStateListColorDrawable(normalColorId, pressedColorId, null);
    }

    /**
     * Get the StateListDrawable to create a simple color background with pressed and selected color state.
     *
     * @param normalColorId The color for normal state.
     * @param pressedColorId The color for pressed state.
     * @param selectedColorId The color for selected state.
     * @return StateListDrawable The pressed state list drawable
     */
    public final StateListDrawable getStateListColorDrawable(String normalColorId, String pressedColorId, String selectedColorId) {
        // Check color
        if (normalColorId == null) {
            return null;
        }

        // Create the state list drawable
        StateListDrawable drawable = new StateListDrawable();

        // Add disabled state
        if (selectedColorId != null) {
            // The disabled state is drawn with the selected color, so only a non-null selected
            // name adds it.
            drawable.addState(new int[]{-android.R.attr.state_enabled}, createSolidDrawable(getColor(selectedColorId)));
        }

        // Add pressed state
        if (pressedColorId != null) {
            // Pressed and selected exclude each other, so while both are set neither entry matches
            // and the state falls to focused or the wild card.
            drawable.addState(new int[]{android.R.attr.state_pressed, -android.R.attr.state_selected}, createSolidDrawable(getColor(pressedColorId)));
        }

        // Add selected state
        if (selectedColorId != null) {
            drawable.addState(new int[]{android.R.attr.state_selected, -android.R.attr.state_pressed}, createSolidDrawable(getColor(selectedColorId)));
        }

        // Add focused state
        if (pressedColorId != null) {
            drawable.addState(new int[]{android.R.attr.state_focused}, createSolidDrawable(getColor(pressedColorId)));
        }

        // Add wild card state
        drawable.addState(StateSet.WILD_CARD, createSolidDrawable(getColor(normalColorId)));

        return drawable;
    }

    /**
     * Get the pressed version of a color.
     *
     * @param baseColorId The color name.
     * @return int The int color of the pressed color.
     */
    public final int colorNameAsPressedColor(String baseColorId) {
        // Get the base color as int
        int baseColor = getColor(baseColorId);
        return colorAsPressed(baseColor);
    }

    /**
     * Get the pressed version of a color.
     *
     * @param baseColor The color as int.
     * @return int The int color of the pressed color.
     */
    public final int colorAsPressed(int baseColor) {
        // Pressed opacity is the base opacity scaled by PRESSED_ALPHA_MODIFIER
        return Color.argb((int) (PRESSED_ALPHA_MODIFIER * Color.alpha(baseColor)), Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     *
     * GOManager implementation
     *
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    /**
     * Flush the ColorStateList cache.
     *
     * @param context The Context in which to work.
     */
    @Override
    public void flush(Context context) {
        // Only the ColorStateList cache is cleared; the color values read at construction stay as
        // they were.
        colorStateListCache.clear();
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     *
     * Private
     *
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    /**
     * @param colorBackground The background color int.
     * @return Drawable The solid drawable.
     */
    private GradientDrawable createSolidDrawable(int colorBackground) {
        return createShapeDrawable(colorBackground, GradientDrawable.RECTANGLE, 0);
    }

    /**
     * @param colorBackground The background color.
     * @param shape           The shape constant.
     * @param roundedResId     The dimension resource for radius size. Not used for OVAL. Use 0 for no rounded corner.
     * @return Drawable The shaped drawable.
     */
    private GradientDrawable createShapeDrawable(int colorBackground, int shape, int roundedResId) {
        GradientDrawable shapeDrawable = new GradientDrawable();
        shapeDrawable.setColor(colorBackground);
        // setShape takes a GradientDrawable shape constant, and 0 is RECTANGLE.
        shapeDrawable.setShape(shape);

        // Id 0 means no radius, so the resource lookup is skipped.
        if (roundedResId != 0) {
            shapeDrawable.setCornerRadius(appContext.getResources().getDimensionPixelSize(roundedResId));
        }

        return shapeDrawable;
    }

    /**
     * @param strokeColorId The border color.
     * @param roundedResId  The dimension resId. Use 0 for no radius.
     * @return The stroked drawable.
     */
    private Drawable createStrokeOnlyDrawable(int strokeColorId, int roundedResId) {
        return createStrokedDrawable(0, strokeColorId, roundedResId);
    }

    /**
     * @param colorBackground The background color.
     * @param strokeColorId   The border color.
     * @param roundedResId     The dimension roundedResId. Use 0 for a rect Drawable.
     * @return Drawable The stroked shaped.
     */
    private Drawable createStrokedDrawable(int colorBackground, int strokeColorId, int roundedResId) {
        GradientDrawable shapeDrawable = new GradientDrawable();
        // A background of 0 makes the fill transparent, so only the stroke shows.
        shapeDrawable.setColor(colorBackground);
        shapeDrawable.setShape(GradientDrawable.RECTANGLE);
        shapeDrawable.setStroke(appContext.getResources().getDimensionPixelSize(R.dimen.stroke_button_size), strokeColorId);

        if (roundedResId != 0) {
            shapeDrawable.setCornerRadius(appContext.getResources().getDimensionPixelSize(roundedResId));
        }

        return shapeDrawable;
    }

    /**
     * Get an alternate color from the base one. This method will calculate luminance and then apply an offset for brightness.
     * If the base color itself is more dark than the given threshold, the final color is brightened.
     * This method is useful to create a background color for a non opaque text color or conversely.
     *
     * @param colorId The starting color.
     * @param brightnessOffset The offset (from 0 to 1) to apply to the brightness.
     * @param lightLuminanceThreshold The luminance threshold to apply brightness.
     * @return int A color as int.
     */
    public int getAlternateColorWithBrightnessOffset(int colorId, float brightnessOffset, float lightLuminanceThreshold) {
        // Check luminance
        double luminance = ColorUtils.calculateLuminance(colorId);

        // Get Hue, Saturation and Lightness
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(colorId, hsl);

        // Increase or decrease lightness
        if (luminance < lightLuminanceThreshold) {
            // Lightness is not clamped here. For example 0.9 plus an offset of 0.3 gives 1.2
            // before HSLToColor is applied.
            hsl[2] += brightnessOffset; // Brighten
        } else {
            hsl[2] -= brightnessOffset; // Darken
        }

        // The HSL round trip does not carry alpha, so the result comes back fully opaque.
        return ColorUtils.HSLToColor(hsl);
    }

    /**
     * Get an alternate color from the base one. This method will calculate luminance and then apply an offset for brightness.
     * If the base color itself is more dark than the given threshold, the final color is brightened.
     * This method is useful to create a background color for a non opaque text color or conversely.
     *
     * @param baseColorName The starting color name.
     * @param brightnessOffset The offset (from 0 to 1) to apply to the brightness.
     * @param lightLuminanceThreshold The luminance threshold to apply brightness.
     * @return int The alternate color as int.
     */
    public int getAlternateColorWithBrightnessOffset(String baseColorName, float brightnessOffset, float lightLuminanceThreshold) {
        // Get base color
        int baseColor = getColor(baseColorName);

        return getAlternateColorWithBrightnessOffset(baseColor, brightnessOffset, lightLuminanceThreshold);
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     *
     * Variables
     *
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    /**
     * The appContext used to access system resources.
     */
    private Context appContext;

    /**
     * The cache for ColorStateList
     */
    private final HashMap<String, WeakReference<ColorStateList>> colorStateListCache;

    private final HashMap<String, Integer> colorValues;
}
