package objects;

import android.graphics.drawable.Drawable;

/**
 * An installed app. The details are empty, and the icon null, until they are loaded.
 */
public class AppInfo {
    private String name, packageName;
    private String version = "", apkSize = "", apkPath;
    private Drawable icon;
    private long appLongSize;
    private boolean selected;

    /**
     * Constructor.
     * @param packageName The package name of the app.
     * @param name The name of the app.
     */
    public AppInfo(String packageName, String name) {
        this.packageName = packageName;
        this.name = name;
    }

    /** The name of the app. */
    public String getName() {
        return name;
    }

    /** Sets the name of the app. */
    public void setName(String name) {
        this.name = name;
    }

    /** The package name of the app. */
    public String getPackageName() {
        return packageName;
    }

    /** The version name, empty until loaded. */
    public String getVersion() {
        return version;
    }

    /** Sets the version name. */
    public void setVersion(String version) {
        this.version = version;
    }

    /** The APK size as readable text, empty until loaded. */
    public String getApkSize() {
        return apkSize;
    }

    /** Sets the APK size as readable text. */
    public void setApkSize(String apkSize) {
        this.apkSize = apkSize;
    }

    /** Sets the path of the APK file. */
    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    /** The icon, null until loaded. */
    public Drawable getIcon() {
        return icon;
    }

    /** Sets the icon. */
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    /** The APK size in bytes, 0 until loaded. */
    public long getAppLongSize() {
        return appLongSize;
    }

    /** Sets the APK size in bytes. */
    public void setAppLongSize(long appLongSize) {
        this.appLongSize = appLongSize;
    }

    /** Whether the app is selected in the list. */
    public boolean isSelected() {
        return selected;
    }

    /** Selects or deselects the app. */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
