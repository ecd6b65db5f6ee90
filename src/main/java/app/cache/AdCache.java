package app.cache;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * What every ad adapter shares in memory.
 */
public class AdCache {
    /** The theme of the ad rows: "0" is dark. */
    public static String theme;

    private static final HashMap<String, Bitmap> bitmapHashMap = new HashMap<>();

    /**
     * @return The loaded icons, keyed by their path on the ad server.
     */
    public static HashMap<String, Bitmap> getBitmapHashMap() {
        return bitmapHashMap;
    }
}
