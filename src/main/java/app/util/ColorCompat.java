package app.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Reads colors on every Android version.
 */
public class ColorCompat {
    /**
     * @param context The context.
     * @param id The color resource id.
     * @return The color.
     */
    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
