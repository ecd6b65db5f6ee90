/*
 * Shows a list of installed apps in a RecyclerView, with text filtering, sorting and
 * multi-selection for uninstalling through a contextual action bar. Loading runs in two phases on
 * the AsyncTask serial executor: AppListLoader fetches the app list from AppDataSource and fills
 * both lists, then one AppInfoLoader per package fills in that app's name, icon, version, path and
 * sizes. The loader that finishes last sorts the list by the stored order and clears the loading
 * flag. Selection state lives on the AppInfo objects themselves, so it survives filtering and is
 * read back through countSelected, hasSelection and uninstallSelected.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.magdalm.uninstaller.MainActivity;
import com.magdalm.uninstaller.R;

import app.storage.PremiumStore;
import app.util.AppActions;
import app.util.AppDataSource;
import app.util.ColorCompat;
import objects.AppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> implements Filterable {
    private AppCompatActivity activity;
    /**
     * The apps list is what the rows show and may be filtered, while allApps always holds the full
     * result of the last load. Both hold the same AppInfo objects, so details written into allApps
     * by AppInfoLoader also show up in apps.
     */
    private ArrayList<AppInfo> apps = new ArrayList<>(), allApps = new ArrayList<>();

    private AppDataSource appDataSource;
    private ActionMode actionMode;

    private LinearLayout loadingLayout;
    private ProgressBar progressBar;
    /**
     * Set by refreshData and cleared either by the final AppInfoLoader or straight away when the
     * loaded list is empty. Other adapters read it through isLoading to decide when the shared
     * progress bar may hide.
     */
    private boolean loading;

    /**
     * The order stored here is what sorting uses after filtering and after loading. The
     * constructor's sortOrder is only passed to AppDataSource.getApps.
     */
    private PremiumStore sortSettings;
    private int sortOrder;

    /**
     * Tracks only the last select-all toggle. Tapping single rows does not update it.
     */
    private boolean allSelected = false;

    /**
     * Constructor.
     * @param activity The activity.
     * @param loadingLayout The loading layout to be displayed when the app list is loading.
     * @param progressBar The progress bar to be displayed while the app detail is loading.
     * @param sortOrder The order.
     */
    public AppListAdapter(AppCompatActivity activity,
                          LinearLayout loadingLayout, ProgressBar progressBar, int sortOrder)
    {
        appDataSource = new AppDataSource(activity);
        sortSettings = new PremiumStore(activity);
        this.activity = activity;

        this.loadingLayout = loadingLayout;
        this.sortOrder = sortOrder;
        this.progressBar = progressBar;
        this.loading = false;

        // Loading starts as soon as the adapter is built, so isLoading is true right after
        // construction.
        refreshData();
    }

    /**
     * Allow to tell us if the list is loading yours apps.
     * @return True if the list is loading, false otherwise.
     */
    public boolean isLoading() {
        return loading;
    }

    /**
     * Closes the contextual action bar.
     */
    public void closeActionMode() {
        // Finishing the mode also triggers onDestroyActionMode, which deselects every item.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.custom_recycler_view_app, parent, false);
        return new AppViewHolder(itemView);
    }

    @Override
    public Filter getFilter() {
        // Each call returns a new Filter. performFiltering runs off the UI thread and
        // publishResults runs on it, as Filter does.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<AppInfo> filteredList = new ArrayList<>();

                // An empty constraint restores the full list. Otherwise the name, package, version
                // and size are lowercased and searched for the lowercased constraint.
                if (!constraint.toString().isEmpty()) {
                    // Matching ignores case. For example, "Cam" becomes "cam" and matches an app
                    // named "Camera", whose name is lowercased to "camera".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < allApps.size(); i++) {
                        final String name = allApps.get(i).getName().toLowerCase();
                        final String packageName = allApps.get(i).getPackageName().toLowerCase();
                        final String version = allApps.get(i).getVersion().toLowerCase();
                        // Size is matched as its display string from getApkSize, not as a number.
                        final String size = allApps.get(i).getApkSize().toLowerCase();

                        if (name.contains(constraint) || packageName.contains(constraint) ||
                                version.contains(constraint) || size.contains(constraint)) {
                            filteredList.add(allApps.get(i));
                        }
                    }
                } else {
                    filteredList.addAll(allApps);
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The filtered list keeps allApps order, so it is sorted again by the stored order
                // before the rows refresh.
                apps = (ArrayList<AppInfo>) filterResults.values;
                orderBy(sortSettings.getOrder());
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onBindViewHolder(final AppViewHolder holder, int position) {
        // Position indexes the visible, possibly filtered list, not allApps.
        final AppInfo app = apps.get(position);

        // Choose a background color depending if the item is selected or not
        if (!app.isSelected()) {
            // The background is set on every bind because a recycled row may still carry the color
            // of its previous app.
            holder.container.setBackgroundColor(ColorCompat.getColor(activity, R.color.white));
        } else {
            holder.container.setBackgroundColor(ColorCompat.getColor(activity, R.color.w_grey));
        }

        if(app.getIcon() != null) {
            holder.appIcon.setImageDrawable(app.getIcon());
            holder.appIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity != null) {
                        MainActivity.uninstallRequested = false;
                        AppActions.openApp(activity, app.getPackageName());
                    }
                }
            });
        } else {
            holder.appIcon.setImageResource(R.mipmap.ic_default_icon);
            // A recycled row must not open the app of its previous binding
            holder.appIcon.setOnClickListener(null);
        }

        holder.nameView.setText(app.getName());
        holder.packageView.setText(app.getPackageName());

        // The size and version line shows only once an APK size is known: the size, the version
        // label string and the version, separated by spaces. Otherwise the line is blanked so a
        // recycled row shows no stale text.
        if (!apps.get(position).getApkSize().isEmpty()) {
            holder.versionView.setText(app.getApkSize() + " "
                    + activity.getString(R.string.version) + " " + app.getVersion());
        } else {
            holder.versionView.setText("");
        }

        holder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null) {
                    AppActions.goToAppDetails(activity, app.getPackageName());
                }
            }
        });

        holder.marketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null) {
                    AppActions.goToMarket(activity, app.getPackageName());
                }
            }
        });

        // A row click flips that app's selection and recolors only this row. The first click opens
        // the action mode, and the title shows selected over visible count, for example 3/40.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    if (!app.isSelected()) {
                        app.setSelected(true);
                        holder.container.setBackgroundColor(ColorCompat.getColor(activity, R.color.w_grey));
                    } else {
                        app.setSelected(false);
                        holder.container.setBackgroundColor(ColorCompat.getColor(activity, R.color.white));
                    }

                    if (actionMode == null) {
                        // startSupportActionMode can return null, which is why the title update
                        // below checks again.
                        actionMode = activity.startSupportActionMode(new ActionModeCallback());
                    }

                    if (actionMode != null) {
                        actionMode.setTitle(countSelected() + "/" + getItemCount());
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps == null ? 0 : apps.size();
    }

    /**
     * Refresh the app list in background.
     */
    public void refreshData() {
        this.loading = true;
        // The list loader, and the info loaders it later queues, run one at a time on the
        // process-wide serial executor. AppInfoLoader depends on this order to spot the final
        // package.
        new AppListLoader().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Sort apps by the selected value.
     * 0 = name, 1 = size, 2 = package, 3 = version.
     * @param order The selected value to sort.
     */
    public void orderBy(final int order) {
        // Any exception thrown while sorting is swallowed, leaving apps in whatever order it
        // reached.
        try {
            // With zero or one item nothing is sorted and no refresh is sent.
            if (getItemCount() > 1) {
                Collections.sort(apps, new Comparator<AppInfo>() {
                    @Override
                    public int compare(AppInfo a1, AppInfo a2) {
                        // The starting value of 1 matters for size order. If a1 is smaller, res
                        // stays 1, so larger apps come first. For example, sizes 5 and 9 give
                        // compare(5, 9) = 1, which places 9 ahead of 5.
                        int res = 1;

                        if (order == 0) {
                            res = a1.getName().compareTo(a2.getName());
                        } else if (order == 1) {
                            if (a1.getAppLongSize() > a2.getAppLongSize()) {
                                res = -1;
                            } else if (a1.getAppLongSize() >= a2.getAppLongSize()) {
                                res = 0;
                            }
                        } else if (order == 2) {
                            res = a1.getPackageName().compareTo(a2.getPackageName());
                        } else if (order == 3) {
                            // The arguments are swapped, so versions sort in descending string
                            // order; for example, "2.0" comes before "1.5".
                            res = a2.getVersion().compareTo(a1.getVersion());
                        } else {
                            // Any order value outside 0 to 3 falls back to sorting by name.
                            res = a1.getName().compareTo(a2.getName());
                        }

                        return res;
                    }
                });

                notifyDataSetChanged();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Load the information of each application, in background.
     */
    private void loadAllAppInfo() {
        // One loader is queued per app, in allApps order. Only the loader for the last entry
        // finishes the loading phase.
        for (int i = 0; i < allApps.size(); i++) {
            new AppInfoLoader(allApps.get(i).getPackageName()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Count selected app items.
     * @return Number of selected items.
     */
    private int countSelected() {
        // Only the visible list is counted, so selected apps hidden by a filter are left out.
        int counter = 0;

        for (int i = 0; i < getItemCount(); i++) {
            if (apps.get(i).isSelected()) {
                counter++;
            }
        }

        return counter;
    }

    /**
     * Uninstall selected applications.
     */
    private void uninstallSelected() {
        // Works only on visible selected apps, and skips this app's own package (compared without
        // case) so the uninstaller never asks to remove itself.
        for (int i = 0; i < getItemCount(); i++) {
            if (apps.get(i).isSelected() && !apps.get(i).getPackageName().toLowerCase().
                    equals(activity.getPackageName().toLowerCase()))
            {
                AppActions.deleteApp(activity, apps.get(i).getPackageName());
            }
        }
    }

    /**
     * Whether the list has at least one item selected.
     * @return True if the list has at least one selected item, false otherwise.
     */
    private boolean hasSelection() {
        // Search for selected items in the list
        for (int i = 0; i < getItemCount(); i++) {
            if (apps.get(i).isSelected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Select all items in the list unless the last toggle selected them all.
     * Otherwise deselect all the items.
     */
    private void toggleSelectAll() {
        // Because it relies on allSelected rather than the current selection, a list fully
        // selected by row taps is still selected again on the first toggle.
        if (!allSelected) {
            selectAll();
        } else {
            deselectAll();
        }
    }

    /**
     * Select all the items in the list.
     */
    private void selectAll() {
        for (int i = 0; i < getItemCount(); i++) {
            apps.get(i).setSelected(true);
        }

        allSelected = true;
        notifyDataSetChanged();
    }

    /**
     * Deselect all the selected items in the list.
     */
    private void deselectAll() {
        for (int i = 0; i < getItemCount(); i++) {
            apps.get(i).setSelected(false);
        }

        allSelected = false;
        notifyDataSetChanged();
    }

    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_app_action_bar, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode the menu needed no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean option = false;
            int id = item.getItemId();

            // With nothing selected, only the select action is handled. Any other item, delete
            // included, just closes the mode.
            if (hasSelection() || id == R.id.action_select) {
                switch (id) {
                    case R.id.action_select:
                        toggleSelectAll();
                        mode.setTitle(countSelected() + "/" + getItemCount());

                        // Avoiding close the action mode
                        option = true;
                        break;

                    case R.id.action_delete :
                        // The flag is set before the delete requests go out. Icon clicks clear it
                        // again when they open an app.
                        MainActivity.uninstallRequested = true;
                        uninstallSelected();

                        closeActionMode(); // Close, because we uninstall the app

                        option = true;
                        break;

                    default:
                        deselectAll();
                        mode.finish();
                        actionMode = null;
                        break;
                }
            } else {
                // finish runs onDestroyActionMode, so the selection is cleared on this path too.
                mode.finish();
                actionMode = null;
            }

            return option;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ending the action mode by any route, including the system back action, deselects
            // every app.
            deselectAll();
            mode.finish();
            actionMode = null;
        }
    }

    /**
     * Async task to load the list of applications.
     */
    @SuppressLint("StaticFieldLeak")
    private class AppListLoader extends AsyncTask<Void, Void, ArrayList<AppInfo>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both lists are emptied and the rows refreshed first, so old entries are gone while
            // the loading layout shows.
            apps.clear();
            allApps.clear();
            notifyDataSetChanged();

            if (loadingLayout != null) {
                loadingLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ArrayList<AppInfo> doInBackground(Void... params) {
            // Search for the list of application when this task begins (in background)
            return appDataSource.getApps(sortOrder);
        }

        @Override
        protected void onPostExecute(ArrayList<AppInfo> list) {
            if (loadingLayout != null) {
                loadingLayout.setVisibility(View.INVISIBLE);
            }

            // Only delegate the list of apps variable when the task has finished in background completely
            apps.addAll(list);
            allApps.addAll(list);
            notifyDataSetChanged();

            // With an empty result no info loader is queued, so loading has to be cleared here.
            if (getItemCount() > 0) {
                // Load the information of each app
                loadAllAppInfo();
            } else {
                loading = false;
            }
        }
    }

    /**
     * Async task to load the details of the application, such as name, version, size and path.
     */
    @SuppressLint("StaticFieldLeak")
    private class AppInfoLoader extends AsyncTask<Void, Void, Boolean> {
        private String packageName;

        AppInfoLoader(String packageName) {
            this.packageName = packageName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // All detail lookups for this one package run on the background thread before the list
            // is touched.
            String name = appDataSource.getAppName(packageName);
            Drawable icon = appDataSource.getIcon(packageName);
            String version = appDataSource.getVersion(packageName);
            String apkPath = appDataSource.getApkPath(packageName);
            String apkSize = appDataSource.getAppSize(packageName);
            long apkLongSize = appDataSource.getFileSize(packageName);
            boolean found = false;

            // Stays at the list size when the package is not found
            int last = allApps.size();

            // The search stops at the first entry whose package name matches.
            for (int i = 0; i < allApps.size() && !found; i++) {
                if (allApps.get(i).getPackageName().equals(packageName)) {
                    found = true;
                    last = i;
                }
            }

            // When no entry matches, no entry is changed, though the task still reports whether it
            // was final.
            if (found) {
                allApps.get(last).setName(name);
                allApps.get(last).setIcon(icon);
                allApps.get(last).setVersion(version);
                allApps.get(last).setApkPath(apkPath);
                allApps.get(last).setApkSize(apkSize);
                allApps.get(last).setAppLongSize(apkLongSize);
            }

            // This is true when the package is the last entry or was not found. Since loaders run
            // in list order, true marks the final loader.
            return last >= allApps.size() - 1;
        }

        @Override
        protected void onPostExecute(Boolean last) {
            super.onPostExecute(last);

            // Only the final loader re-sorts with the stored order and ends the loading phase.
            if (last) {
                orderBy(sortSettings.getOrder());
                notifyDataSetChanged();
                loading = false;

                // The progress bar is hidden only when both of MainActivity's adapters exist and
                // neither is still loading. The adapter that finishes first leaves it visible.
                if (progressBar != null) {
                    if (MainActivity.userAdapter != null && MainActivity.systemAdapter != null
                            && !MainActivity.userAdapter.isLoading() && !MainActivity.systemAdapter.isLoading()) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Holds the row's child views, looked up once when the holder is created, so binding does not
     * search the layout again.
     */
    static class AppViewHolder extends RecyclerView.ViewHolder {
        Context context;
        ImageView appIcon, infoButton, marketButton;
        TextView nameView, packageView, versionView;
        LinearLayout container;

        AppViewHolder(View v) {
            super(v);

            context = v.getContext();
            appIcon = v.findViewById(R.id.ivIcon);
            nameView = v.findViewById(R.id.tvName);
            packageView = v.findViewById(R.id.tvPackage);
            versionView = v.findViewById(R.id.tvVersion);

            infoButton = v.findViewById(R.id.ivAppInfo);
            marketButton = v.findViewById(R.id.ivAppMarket);
            container = v.findViewById(R.id.llItemSelected);
        }
    }
}
