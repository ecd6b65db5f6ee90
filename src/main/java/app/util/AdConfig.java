package app.util;

import android.content.Context;

import com.gappshot.ads.R;

/**
 * The ad library's settings.
 */
public class AdConfig {
    /**
     * @param context The context.
     * @return The ad server's base URL, which icon paths are appended to.
     */
    public static String getUrlAdQuality(Context context) {
        return context.getString(R.string.gap_url_ad_quality);
    }
}
