/*
 * Scales a density-independent length by the display's density to get whole screen pixels.
 */
package util;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels.
 */
public final class DisplayUtil {

    private DisplayUtil() {
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel, so 3 dp at density 1.5 gives 4.5, then 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
