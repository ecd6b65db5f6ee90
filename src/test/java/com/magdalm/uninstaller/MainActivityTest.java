/*
 * Drives MainActivity under Robolectric with four apps installed into the shadow package manager,
 * two user and two system, each with an APK file of a set size, a version and its own icon. Each
 * test starts once both adapters have finished loading, then reads rows, clicks menu items, rows
 * and row buttons, and checks list order, row text, the action bar title and the intents the
 * activity started. The h1000dp qualifier makes the screen tall enough that every row is laid out
 * and has a view holder.
 */
package com.magdalm.uninstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The lists and their actions, run from MainActivity on apps that the test installs. This app
 * itself is listed too, as the user app "Uninstaller", with the largest APK and no version.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PackageManager packageManager;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The sizes in bytes drive the size sort: Maps 3000 and Notes 1000 among user apps, Clock
        // 5000 and Camera 2000 among system apps.
        install("org.example.maps", "Maps", "10.0", 3000, false);
        install("com.example.notes", "Notes", "9.0", 1000, false);
        install("com.example.camera", "Camera", "2.1", 2000, true);
        install("net.example.clock", "Clock", "1.0", 5000, true);
        start(Robolectric.buildActivity(MainActivity.class).setup());
    }

    @Test
    public void listsLoadWithDetailsSortedByName() throws Exception {
        assertEquals(Arrays.asList("Maps", "Notes", "Uninstaller"), names(R.id.rvUserApps));
        assertEquals(Arrays.asList("Camera", "Clock"), names(R.id.rvSystemApps));
        View maps = row(R.id.rvUserApps, 0);
        // Formatter.formatFileSize renders 3000 bytes as "3.00 kB", followed by the version.
        assertEquals("3.00 kB version 10.0", text(maps, R.id.tvVersion));
        // Compared by identity, since each app got its own ColorDrawable at install.
        assertSame(packageManager.getApplicationIcon("org.example.maps"),
                ((ImageView) maps.findViewById(R.id.ivIcon)).getDrawable());
        assertEquals("net.example.clock", text(row(R.id.rvSystemApps, 1), R.id.tvPackage));
        // Both loading views are hidden once the loads end.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.llLoading).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pbLoading).getVisibility());
    }

    @Test
    public void searchWithCapitalsFiltersBothListsAndEmptyRestores() {
        SearchView searchView = (SearchView) menu().findItem(R.id.action_search).getActionView();

        searchView.setQuery("Maps", false);
        // The capitalised query still matches; the filter's result is waited for because it is not
        // applied at once.
        waitUntil(() -> MainActivity.userAdapter.getItemCount() == 1);
        assertEquals(Arrays.asList("Maps"), names(R.id.rvUserApps));
        assertEquals(0, MainActivity.systemAdapter.getItemCount());

        searchView.setQuery("", false);
        waitUntil(() -> MainActivity.systemAdapter.getItemCount() == 2);
        assertEquals(Arrays.asList("Maps", "Notes", "Uninstaller"), names(R.id.rvUserApps));
    }

    @Test
    public void sortBySizeIsStoredForTheNextLoad() {
        menu().performIdentifierAction(R.id.action_sort_size, 0);
        // Sizes descend: this app's APK is the largest, then 3000 and 1000; among system apps
        // 5000, then 2000.
        assertEquals(Arrays.asList("Uninstaller", "Maps", "Notes"), names(R.id.rvUserApps));
        assertEquals(Arrays.asList("Clock", "Camera"), names(R.id.rvSystemApps));

        // recreate builds a new activity whose adapters read the order stored in PremiumStore, so
        // the size order holds without another menu click.
        start(controller.recreate());
        assertEquals(Arrays.asList("Uninstaller", "Maps", "Notes"), names(R.id.rvUserApps));
    }

    @Test
    public void sortByPackageAndByVersionText() {
        menu().performIdentifierAction(R.id.action_sort_package, 0);
        // Package names sort ascending as text: com.example.notes, com.magdalm.uninstaller,
        // org.example.maps.
        assertEquals(Arrays.asList("Notes", "Uninstaller", "Maps"), names(R.id.rvUserApps));

        // The text comparison is reversed: "9.0" before "10.0", the empty version last
        menu().performIdentifierAction(R.id.action_sort_version, 0);
        assertEquals(Arrays.asList("Notes", "Maps", "Uninstaller"), names(R.id.rvUserApps));
    }

    @Test
    public void rowOpensTheAppItsSettingsAndItsStorePage() {
        // Registering a launcher activity for Maps gives getLaunchIntentForPackage an intent to
        // return, so the icon click starts that component.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "org.example.maps";
        launcher.activityInfo.name = "org.example.maps.Main";
        shadowOf(packageManager).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.example.maps"), launcher);
        View maps = row(R.id.rvUserApps, 0);

        maps.findViewById(R.id.ivIcon).performClick();
        assertEquals(new ComponentName("org.example.maps", "org.example.maps.Main"),
                nextStartedActivity().getComponent());

        maps.findViewById(R.id.ivAppInfo).performClick();
        Intent details = nextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:org.example.maps", details.getDataString());

        maps.findViewById(R.id.ivAppMarket).performClick();
        assertEquals("market://details?id=org.example.maps", nextStartedActivity().getDataString());

        // Sorted by size, this app without an icon takes the row that Maps had: its icon opens nothing
        menu().performIdentifierAction(R.id.action_sort_size, 0);
        row(R.id.rvUserApps, 0).findViewById(R.id.ivIcon).performClick();
        // Only Maps has a launcher registered, so openApp gets no intent for this app and starts
        // nothing.
        assertNull(nextStartedActivity());
    }

    @Test
    public void tappedRowsAreSelectedAndCountedInTheActionBar() {
        row(R.id.rvUserApps, 1).performClick();
        assertEquals(0xFFD6D6D6, background(row(R.id.rvUserApps, 1)));
        // The title counts the selected rows over the rows in the user list.
        assertEquals("1/3", actionBar().getTitle().toString());

        // The first click selects all three rows, the second clears them all.
        clickAction(R.id.action_select);
        assertEquals("3/3", actionBar().getTitle().toString());
        clickAction(R.id.action_select);
        assertEquals("0/3", actionBar().getTitle().toString());

        row(R.id.rvUserApps, 0).performClick();
        // Closing the action mode clears the selection, so row 0 shows the unselected background
        // once the looper has run.
        activity.findViewById(R.id.action_mode_close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFFFFFFFF, background(row(R.id.rvUserApps, 0)));
    }

    @Test
    public void deleteUninstallsSelectedAppsButThisOneAndListsReloadOnReturn() {
        row(R.id.rvUserApps, 0).performClick();
        // In name order, rows 0 and 2 are Maps and this app.
        row(R.id.rvUserApps, 2).performClick();
        clickAction(R.id.action_delete);

        Intent delete = nextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:org.example.maps", delete.getDataString());
        // Only one delete intent is started: this app is skipped although it was selected.
        assertNull(nextStartedActivity());

        // The user confirms, and comes back
        shadowOf(packageManager).deletePackage("org.example.maps");
        // Pause then resume runs onResume with uninstallRequested set, so both adapters reload
        // from the package manager, which no longer lists Maps.
        controller.pause().resume();
        waitForLists();
        assertEquals(Arrays.asList("Notes", "Uninstaller"), names(R.id.rvUserApps));
    }

    private void install(String packageName, String name, String version, int size, boolean system)
            throws IOException {
        // The file's length is what getFileSize reads through sourceDir.
        File apk = folder.newFile(packageName + ".apk");
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.setLength(size);
        }

        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // loadLabel returns this label, which becomes the listed name.
        info.applicationInfo.nonLocalizedLabel = name;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        // Assigned on each call to the same application's manager; later tests read it.
        packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).installPackage(info);
        // Using the size as the color gives each app a distinct drawable to compare by identity.
        shadowOf(packageManager).setApplicationIcon(packageName, new ColorDrawable(size));
    }

    private void start(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        // Waiting here means every test starts with both lists loaded.
        waitForLists();
    }

    private void waitForLists() {
        // The static adapters are polled; onCreate replaces them on each recreate, so this reads
        // the current activity's pair.
        waitUntil(() -> !MainActivity.userAdapter.isLoading() && !MainActivity.systemAdapter.isLoading());
    }

    /** Runs the main looper until the condition holds, while the background tasks work. */
    private static void waitUntil(BooleanSupplier condition) {
        // Up to 500 rounds of 10 ms; on timeout the loop just ends and the next assertion reports
        // the failure. The sleep lets background work finish, and idling the main looper delivers
        // its results.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs whatever the last delivery posted, such as a layout pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Menu menu() {
        // The menu lives on the toolbar that onCreate sets as the support action bar.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private Intent nextStartedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private View row(int listId, int position) {
        // Idling first lets pending layout bind the row; findViewHolderForAdapterPosition gives
        // null for a position without a laid-out holder.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(listId);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> names(int listId) {
        List<String> names = new ArrayList<>();
        RecyclerView list = activity.findViewById(listId);

        // The count comes from the adapter, so a filtered list yields only its shown rows.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(text(row(listId, i), R.id.tvName));
        }

        return names;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int background(View row) {
        return ((ColorDrawable) row.findViewById(R.id.llItemSelected).getBackground()).getColor();
    }

    private ActionBarContextView actionBar() {
        // The action mode's title is shown in this bar while rows are selected.
        return activity.findViewById(R.id.action_mode_bar);
    }

    private void clickAction(int id) {
        // While the action mode is open, its menu items are views found by their item ids.
        activity.findViewById(id).performClick();
    }
}
