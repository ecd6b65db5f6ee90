package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;

import objects.AppInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads the installed apps and their details from the package manager. A package that is not
 * found gives empty values.
 */
public class AppDataSource {
    private Context context;
    private PackageManager packageManager;

    /**
     * Constructor.
     * @param context The context.
     */
    public AppDataSource(Context context) {
        this.context = context;
        packageManager = context.getPackageManager();
    }

    /**
     * The installed apps of one kind.
     * @param type 0 = user apps, 1 = system apps.
     * @return One item per app, with its package name and name.
     */
    public ArrayList<AppInfo> getApps(int type) {
        ArrayList<AppInfo> apps = new ArrayList<>();

        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            boolean system = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

            if (system == (type == 1)) {
                apps.add(new AppInfo(info.packageName, info.loadLabel(packageManager).toString()));
            }
        }

        return apps;
    }

    /**
     * @param packageName The package name.
     * @return The name of the app.
     */
    public String getAppName(String packageName) {
        PackageInfo info = getPackageInfo(packageName);
        return info == null ? "" : info.applicationInfo.loadLabel(packageManager).toString();
    }

    /**
     * @param packageName The package name.
     * @return The icon of the app, or null.
     */
    public Drawable getIcon(String packageName) {
        try {
            return packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * @param packageName The package name.
     * @return The version name of the app.
     */
    public String getVersion(String packageName) {
        PackageInfo info = getPackageInfo(packageName);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * @param packageName The package name.
     * @return The path of the app's APK file.
     */
    public String getApkPath(String packageName) {
        PackageInfo info = getPackageInfo(packageName);
        return info == null ? "" : info.applicationInfo.sourceDir;
    }

    /**
     * @param packageName The package name.
     * @return The size of the app's APK file in bytes.
     */
    public long getFileSize(String packageName) {
        return new File(getApkPath(packageName)).length();
    }

    /**
     * @param packageName The package name.
     * @return The size of the app's APK file as readable text.
     */
    public String getAppSize(String packageName) {
        return Formatter.formatFileSize(context, getFileSize(packageName));
    }

    private PackageInfo getPackageInfo(String packageName) {
        try {
            return packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
