/*
 * Shows the processes on the ignored list, taken from ProcessService, and lets the user select
 * entries and remove them from that list. onCreate builds the list with an empty adapter and binds
 * the service. Once connected, the activity registers itself as a listener on the AppManager and
 * fills the adapter from getIgnoredProcesses; onIgnoredUpdated and onAppsChanged later replace the
 * items. The adapter reports checks through setChecked, which stores each item id with its
 * position and starts, retitles or finishes the contextual action mode. The remove action turns
 * those entries back into ProcessInfo objects for removeIgnored, and the binding ends in
 * onDestroy.
 */
package pro.ralbera.app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pro.ralbera.app.R;
import pro.ralbera.app.model.ProcessInfo;
import pro.ralbera.app.listener.AppManager;
import pro.ralbera.app.listener.ListListener;
import pro.ralbera.app.listener.ProcessKiller;
import pro.ralbera.app.image.AppUtils;
import pro.ralbera.app.image.SelectedItemArray;
import pro.ralbera.app.service.ProcessService;
import pro.ralbera.app.ui.adapter.IgnoredProcessAdapter;
import pro.ralbera.app.ui.view.EmptyRecyclerView;
import pro.ralbera.app.ui.view.ListDividerDecoration;

public class IgnoredProcessActivity extends BaseActivity implements ActionMode.Callback, ProcessKiller, ListListener {

    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so the lifecycle
     * methods check it before use.
     */
    private AppManager processController;
    /**
     * Maps each selected item id to its adapter position. It is null until the first check or a
     * restored state, and getSelectedCount treats null as zero.
     */
    private SelectedItemArray selectedItems;
    private ServiceConnection serviceConnection;
    /**
     * Holds the result of bindService, so unbindService in onDestroy runs only when binding
     * succeeded.
     */
    private boolean bound;
    private IgnoredProcessAdapter adapter;
    /**
     * Non-null only while the contextual mode is shown; setChecked uses it to choose between
     * starting the mode and updating its subtitle.
     */
    private ActionMode actionMode;
    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ignored_process);
        setupToolbar();
        // Restores the selection saved by onSaveInstanceState under the same key, so checked rows
        // survive recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey("state_selected_ids")) {
            selectedItems = savedInstanceState.getParcelable("state_selected_ids");
        }

        TextView empty = (TextView) findViewById(android.R.id.empty);
        EmptyRecyclerView recycler = (EmptyRecyclerView) findViewById(R.id.recycler);
        // Starts with no items; the list is filled once the service connects.
        adapter = new IgnoredProcessAdapter(null, this, true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(IgnoredProcessActivity.this, LinearLayoutManager.VERTICAL, false);
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        recycler.setEmptyView(empty);
        recycler.setLayoutManager(linearLayoutManager);
        recycler.addItemDecoration(new ListDividerDecoration(this));
        recycler.setHasFixedSize(true);
        recycler.setAdapter(adapter);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks that arrive while the activity is closing start nothing.
                if (!isFinishing()) {
                    startActivity(new Intent(IgnoredProcessActivity.this, AddIgnoredProcessActivity.class));
                }
            }
        });

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("onServiceConnected: ");
                ProcessService.ProcessServiceBinder processServiceBinder = (ProcessService.ProcessServiceBinder) service;
                processController = processServiceBinder.getService();
                processController.addListener(IgnoredProcessActivity.this);
                // When the service is not yet connected, onStart skips its branch, so this is
                // where the first listener registration and item load happen.
                adapter.replaceItems(processController.getIgnoredProcesses());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("onServiceDisconnected: ");
                processController.removeListener(IgnoredProcessActivity.this);
                processController = null;
            }
        };
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bound = bindService(new Intent(this, ProcessService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The button stays hidden in selection mode and reappears in onDestroyActionMode.
        AppUtils.animateVisibility(fab, View.GONE, 100L);
        actionMode = mode;
        getMenuInflater().inflate(R.menu.menu_ignored_process_context, menu);
        mode.setTitle(R.string.ignored_title_context);
        updateActionModeTitle(mode);
        return true;
    }

    @Override
    protected void onDestroy() {
        logDebug("onDestroy");
        super.onDestroy();
        if (bound) {
            logDebug("onDestroy: unbindService");
            unbindService(serviceConnection);
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        AppUtils.animateVisibility(fab, View.VISIBLE, 100L);
        actionMode = null;
        // Ending the mode, by Back or from code, drops the whole selection. notifyDataSetChanged
        // then redraws the rows so that isChecked reports them unchecked.
        clearSelection();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false means the menu was not changed.
        return false;
    }

    @Override
    protected void onResume() {
        logDebug("onResume");
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty selection is not saved, so after a restore selectedItems stays null and is
        // created lazily in setChecked.
        if (selectedItems != null && selectedItems.size() > 0) {
            outState.putParcelable("state_selected_ids", selectedItems);
        }
    }

    @Override
    protected void onStart() {
        logDebug("onStart");
        super.onStart();
        // On a restart this re-registers the listener removed in onStop and reloads items that may
        // have changed while the activity was stopped.
        if (processController != null) {
            processController.addListener(this);
            adapter.replaceItems(processController.getIgnoredProcesses());
        }
    }

    @Override
    protected void onStop() {
        logDebug("onStop");
        super.onStop();
        // No list updates are received while the activity is stopped.
        if (processController != null) processController.removeListener(this);
    }

    private void updateActionModeTitle(ActionMode mode) {
        int selected = getSelectedCount();
        // The first count picks the plural form and the second fills the text; with 3 selected
        // both arguments are 3.
        mode.setSubtitle(getResources().getQuantityString(R.plurals.application_count, selected, selected));
    }

    /**
     * The body is empty, so debug messages are built but discarded.
     */
    private static void logDebug(String msg) {}

    public int getSelectedCount() {
        return selectedItems != null ? selectedItems.size() : 0;
    }

    @Override
    public void setChecked(int position, long itemId, boolean isChecked) {
        logDebug("setChecked: itemId=" + itemId + ", position=" + position + ", isChecked=" + isChecked);
        // Created on demand, because a restore without a saved selection leaves it null.
        if (selectedItems == null) selectedItems = new SelectedItemArray();
        if (isChecked) {
            selectedItems.put(itemId, position);
            // The first checked item opens the mode. startSupportActionMode calls
            // onCreateActionMode, which stores the mode and sets its subtitle.
            if (actionMode == null) {
                actionMode = startSupportActionMode(this);
            } else {
                updateActionModeTitle(actionMode);
            }
        } else {
            selectedItems.remove(itemId);
            if (actionMode != null) {
                // Unchecking the last item closes the mode, which triggers onDestroyActionMode.
                if (getSelectedCount() == 0) {
                    actionMode.finish();
                } else {
                    updateActionModeTitle(actionMode);
                }
            }
        }
    }

    @Override
    public void onAppsChanged(@NonNull List<ProcessInfo> apps) {
        // The passed list is ignored; the ignored processes are fetched again from the controller.
        adapter.replaceItems(processController.getIgnoredProcesses());
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        boolean func = false;
        switch (menuItem.getItemId()) {
            case R.id.action_remove:
                // If any of the three is missing, nothing is removed, but the mode still closes
                // below.
                if (selectedItems != null && processController != null && adapter != null) {
                    List<ProcessInfo> selected = new ArrayList<>();
                    for (int i = 0; i < selectedItems.size(); i++) {
                        // This is the position recorded at check time; the adapter's items may
                        // have been replaced since then.
                        Integer position = selectedItems.valueAt(i);
                        logDebug("onActionItemClicked: selected position=" + position);
                        if (position != null) {
                            ProcessInfo info = adapter.getItem(position);
                            logDebug("onActionItemClicked: selected info=" + info);
                            if (info != null) {
                                // This is the id the adapter passed to setChecked. For example, if
                                // a refresh put a different process at position 2, its hashCode
                                // differs from this key and that process is skipped.
                                long id = selectedItems.keyAt(i);
                                logDebug("onActionItemClicked: selected id=" + id);
                                // Only take the item if its stored id still matches the item at that position
                                if (id == info.hashCode()) selected.add(info);
                            }
                        }
                    }
                    // All matching items go to the controller in one call; if none match, an empty
                    // array is passed.
                    processController.removeIgnored(selected.toArray(new ProcessInfo[selected.size()]));
                }
                // Finishing the mode also clears the selection through onDestroyActionMode.
                actionMode.finish();
                func = true;
                break;
        }
        return func;
    }

    /**
     * App updates do not affect the ignored list shown here.
     */
    @Override
    public void onAppsUpdated(@NonNull List<ProcessInfo> apps) {

    }

    @Override
    public boolean isChecked(int position, long id) {
        // The lookup uses only the id; the position argument plays no part.
        return selectedItems != null && selectedItems.indexOfKey(id) >= 0;
    }

    public void clearSelection() {
        // The same array instance is kept and only its entries are removed.
        if (selectedItems != null) selectedItems.clear();
    }

    @Override
    public void onIgnoredUpdated(@NonNull List<ProcessInfo> apps) {
        // Unlike onAppsChanged, this uses the list delivered by the callback directly.
        adapter.replaceItems(apps);
    }

    @Override
    public void onCleanProgress(boolean cleaning, int progress) {

    }

    @Override
    public void onScanProgress(boolean scanning, int progress) {

    }

}
