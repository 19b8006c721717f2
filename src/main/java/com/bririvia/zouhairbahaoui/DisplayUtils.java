/*
 * Static helpers that read the current Resources of a given Context; the class cannot be
 * instantiated.
 */
package com.bririvia.zouhairbahaoui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Orientation and size of the display, for ColumnGridLayoutManager's column count.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The smaller of the display's two sides, in pixels. */
    static int getSmallestWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1080 by 1920 display gives 1080 in both orientations, so the value does not change
        // when the device turns.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
