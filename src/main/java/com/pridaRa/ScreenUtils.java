/*
 * Reads the display width from the context's resources and treats only a positive width as usable
 * for fitting columns.
 */
package com.pridaRa;

import android.content.Context;

public class ScreenUtils {
    /** The display's width in pixels. */
    public static int getScreenWidthInPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Whether the display's width is known. */
    public static boolean canAdjustColumns(Context context) {
        return getScreenWidthInPixels(context) > 0;
    }
}
