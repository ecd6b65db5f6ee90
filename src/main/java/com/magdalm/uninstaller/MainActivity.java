package com.magdalm.uninstaller;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.storage.PremiumStore;
import app.ui.AppListAdapter;

/**
 * The app's start: the user apps and the system apps, each in its own list.
 */
public class MainActivity extends AppCompatActivity {
    /** True after the delete action, until the lists are loaded again on return. */
    public static boolean uninstallRequested = false;

    /** The adapters of the user apps and of the system apps. */
    public static AppListAdapter userAdapter, systemAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        LinearLayout loadingLayout = findViewById(R.id.llLoading);
        ProgressBar progressBar = findViewById(R.id.pbLoading);

        // The int selects the kind of apps: 0 = user, 1 = system
        userAdapter = new AppListAdapter(this, loadingLayout, progressBar, 0);
        systemAdapter = new AppListAdapter(this, loadingLayout, progressBar, 1);
        setList(R.id.rvUserApps, userAdapter);
        setList(R.id.rvSystemApps, systemAdapter);
    }

    private void setList(int id, AppListAdapter adapter) {
        RecyclerView recyclerView = findViewById(id);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Back from the uninstall dialogs, so both lists are loaded again
        if (uninstallRequested) {
            uninstallRequested = false;
            userAdapter.refreshData();
            systemAdapter.refreshData();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                userAdapter.getFilter().filter(newText);
                systemAdapter.getFilter().filter(newText);
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int order;

        switch (item.getItemId()) {
            case R.id.action_sort_name:
                order = 0;
                break;
            case R.id.action_sort_size:
                order = 1;
                break;
            case R.id.action_sort_package:
                order = 2;
                break;
            case R.id.action_sort_version:
                order = 3;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Stored, so the adapters keep the order after each filter and load
        new PremiumStore(this).setOrder(order);
        userAdapter.orderBy(order);
        systemAdapter.orderBy(order);
        return true;
    }
}
