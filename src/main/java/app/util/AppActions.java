package app.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * The actions on an installed app.
 */
public class AppActions {
    /**
     * Starts the app. An app without a launch intent is not started.
     * @param activity The activity.
     * @param packageName The package name of the app.
     */
    public static void openApp(Activity activity, String packageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);

        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * Opens the system settings page of the app.
     * @param activity The activity.
     * @param packageName The package name of the app.
     */
    public static void goToAppDetails(Activity activity, String packageName) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + packageName)));
    }

    /**
     * Opens the store page of the app.
     * @param activity The activity.
     * @param packageName The package name of the app.
     */
    public static void goToMarket(Activity activity, String packageName) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName)));
    }

    /**
     * Asks the system to uninstall the app.
     * @param activity The activity.
     * @param packageName The package name of the app.
     */
    public static void deleteApp(Activity activity, String packageName) {
        activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
    }
}
