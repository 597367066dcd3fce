// Stand-in for support-v4's ColorUtils (not served in a usable version): the colour maths the code calls.
package android.support.v4.graphics;

import android.graphics.Color;

public final class ColorUtils {

    private ColorUtils() {
    }

    /** Relative luminance (0 black .. 1 white) of an sRGB colour. */
    public static double calculateLuminance(int color) {
        return 0.2126 * linear(Color.red(color)) + 0.7152 * linear(Color.green(color)) + 0.0722 * linear(Color.blue(color));
    }

    private static double linear(int channel) {
        double c = channel / 255.0;
        return c < 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /** Fills hsl with hue [0..360), saturation and lightness [0..1]. */
    public static void colorToHSL(int color, float[] hsl) {
        float r = Color.red(color) / 255f, g = Color.green(color) / 255f, b = Color.blue(color) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float delta = max - min, l = (max + min) / 2f, h, s;
        if (delta == 0) {
            h = s = 0f;
        } else {
            if (max == r) {
                h = ((g - b) / delta) % 6f;
            } else if (max == g) {
                h = (b - r) / delta + 2f;
            } else {
                h = (r - g) / delta + 4f;
            }
            s = delta / (1f - Math.abs(2f * l - 1f));
        }
        h = (h * 60f) % 360f;
        if (h < 0) {
            h += 360f;
        }
        hsl[0] = h;
        hsl[1] = Math.max(0f, Math.min(1f, s));
        hsl[2] = Math.max(0f, Math.min(1f, l));
    }

    public static int HSLToColor(float[] hsl) {
        float h = hsl[0], s = hsl[1], l = hsl[2];
        float c = (1f - Math.abs(2f * l - 1f)) * s, m = l - 0.5f * c, x = c * (1f - Math.abs((h / 60f % 2f) - 1f));
        float r, g, b;
        switch ((int) h / 60) {
            case 0: r = c; g = x; b = 0; break;
            case 1: r = x; g = c; b = 0; break;
            case 2: r = 0; g = c; b = x; break;
            case 3: r = 0; g = x; b = c; break;
            case 4: r = x; g = 0; b = c; break;
            default: r = c; g = 0; b = x; break;
        }
        return Color.rgb(channel(r + m), channel(g + m), channel(b + m));
    }

    private static int channel(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255f)));
    }

    public static int setAlphaComponent(int color, int alpha) {
        // An alpha outside 0..255 is not checked and its extra bits spill into the colour, unlike
        // the support library, which throws IllegalArgumentException.
        return (color & 0x00ffffff) | (alpha << 24);
    }
}
