/*
 * Static helpers the strip views use while laying out and colouring: dp to pixels, a text size
 * that depends on the device class, and colour scaling. Each helper takes a View only to reach its
 * resources.
 */
package app.helpers;

import android.graphics.Color;
import android.view.View;

import jp.co.dalratix.pa.monitormix.R;

/**
 * Size and colour helpers for the views.
 */
public class ViewHelper {
    /** dp to pixels with the view's display metrics (margins, sizes, offsets, paddings). */
    public static int dpToPx(int dp, View v) {
        // For example, 4 dp at density 2.625 is 10.5, which rounds to 11 pixels.
        return Math.round(dp * v.getResources().getDisplayMetrics().density);
    }

    /**
     * A text size that callers pass with COMPLEX_UNIT_DIP, so the density is left to Android;
     * tablets get the factor 1.6 that StripHeaderView.loadScaledBitmap applies to the bitmaps.
     */
    public static float textSize(float size, View v) {
        return v.getResources().getDimension(R.dimen.is_tablet) > 0 ? size * 1.6f : size;
    }

    /** The colour with R, G and B multiplied by factor and clamped; alpha kept. */
    public static int scaleColor(int argb, float factor) {
        // The int cast truncates before the cap is applied: red 230 at factor 1.2 gives 276, which
        // is stored as 255.
        return Color.argb(Color.alpha(argb),
                Math.min(255, (int) (Color.red(argb) * factor)),
                Math.min(255, (int) (Color.green(argb) * factor)),
                Math.min(255, (int) (Color.blue(argb) * factor)));
    }
}
