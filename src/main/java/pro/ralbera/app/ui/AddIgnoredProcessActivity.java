/*
 * Lets the user pick running processes that are not yet ignored, and hands the picks to the
 * process service as ignored when the screen finishes. The activity binds to ProcessService,
 * registers itself as a listener while started, and fills the adapter with the service's processes
 * minus those already flagged ignored. Row checks flow through the adapter into isChecked and
 * setChecked, which keep a map from item id to list position; that map survives recreation through
 * the saved state. In onPause, only when finishing and once the service is connected, the map is
 * turned back into ProcessInfo objects and passed to addIgnored.
 */
package pro.ralbera.app.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pro.ralbera.app.R;
import pro.ralbera.app.model.ProcessInfo;
import pro.ralbera.app.image.SelectedItemArray;
import pro.ralbera.app.listener.AppManager;
import pro.ralbera.app.listener.ListListener;
import pro.ralbera.app.listener.ProcessKiller;
import pro.ralbera.app.service.ProcessService;
import pro.ralbera.app.ui.adapter.IgnoredProcessAdapter;
import pro.ralbera.app.ui.view.EmptyRecyclerView;
import pro.ralbera.app.ui.view.ListDividerDecoration;

public class AddIgnoredProcessActivity extends BaseActivity implements ProcessKiller, ListListener {
    private ServiceConnection connection;
    private boolean bound;
    private IgnoredProcessAdapter adapter;
    /**
     * Maps each checked row's item id to the adapter position it had when checked; stays null
     * until the first check or a restore.
     */
    private SelectedItemArray selectedItems;
    /**
     * Set only while bound to ProcessService; null before the connection arrives and after a
     * disconnect.
     */
    private AppManager presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ignored_process);
        setupToolbar();

        // The key is written only when at least one row is checked, so a restored screen with no
        // checks keeps selectedItems null.
        if (savedInstanceState != null && savedInstanceState.containsKey("selected_ids")) {
            selectedItems = savedInstanceState.getParcelable("selected_ids");
        }

        final TextView emptyView = (TextView) findViewById(android.R.id.empty);
        final EmptyRecyclerView recycler = (EmptyRecyclerView) findViewById(R.id.recycler);

        // Starts with no data; rows arrive once the service connects. The activity itself answers
        // the adapter's check-state queries.
        adapter = new IgnoredProcessAdapter(null, this, false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setSmoothScrollbarEnabled(true);

        recycler.setEmptyView(emptyView);
        recycler.setLayoutManager(layoutManager);
        recycler.addItemDecoration(new ListDividerDecoration(this));
        recycler.setHasFixedSize(true);
        recycler.setAdapter(adapter);

        connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder binder) {
                log("onServiceConnected: ");
                // The binder exposes the service object directly. Registering here covers the
                // first start, since onStart usually runs before the connection exists and finds
                // presenter null.
                presenter = ((ProcessService.ProcessServiceBinder) binder).getService();
                presenter.addListener(AddIgnoredProcessActivity.this);

                adapter.replaceItems(filterAvailableProcesses(presenter.getProcesses()));
            }

            public void onServiceDisconnected(ComponentName className) {
                log("onServiceDisconnected: ");
                presenter.removeListener(AddIgnoredProcessActivity.this);
                presenter = null;
            }
        };

        Intent intent = new Intent(this, ProcessService.class);
        // bound records whether binding was accepted, so onDestroy unbinds only a real binding.
        bound = bindService(intent, connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        log("onDestroy");
        super.onDestroy();

        if (bound) {
            log("onDestroy: unbindService");
            unbindService(connection);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The selection is committed only when the activity is actually finishing, not on every
        // pause; if the service never connected, the checks are dropped.
        if (isFinishing() && selectedItems != null && presenter != null && adapter != null) {
            final int count = selectedItems.size();
            final List<ProcessInfo> tempList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                final Integer position = selectedItems.valueAt(i);
                log("onActionItemClicked: selected position=" + position);
                if (position != null) {
                    final ProcessInfo info = adapter.getItem(position);
                    log("onActionItemClicked: selected info=" + info);
                    if (info != null) {
                        long id = selectedItems.keyAt(i);
                        log("onActionItemClicked: selected id=" + id);
                        // A check counts only when the stored id equals the hashCode of the item
                        // now at the stored position; for example, if the list was refreshed and
                        // position 3 now holds another process, that entry is skipped.
                        if (id == info.hashCode()) {
                            tempList.add(info);
                        }
                    }
                }
            }

            // The map is emptied before the hand-off; addIgnored receives an array that may have
            // zero length when no check matched.
            clearSelection();
            presenter.addIgnored(tempList.toArray(new ProcessInfo[tempList.size()]));
        }
    }

    @Override
    protected void onResume() {
        log("onResume");
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedItems != null && selectedItems.size() > 0) {
            outState.putParcelable("selected_ids", selectedItems);
        }
    }

    @Override
    protected void onStart() {
        log("onStart");
        super.onStart();
        // After a stop the listener was removed and updates were missed, so a restart re-registers
        // and reloads the list; on the first start presenter is null and the connection callback
        // does this instead.
        if (presenter != null) {
            presenter.addListener(this);
            adapter.replaceItems(filterAvailableProcesses(presenter.getProcesses()));
        }
    }

    @Override
    protected void onStop() {
        log("onStop");
        super.onStop();
        if (presenter != null) {
            presenter.removeListener(this);
        }
    }

    /**
     * Returns a fresh list of the entries whose ignored flag is false; a null input yields an
     * empty list rather than null.
     */
    private List<ProcessInfo> filterAvailableProcesses(List<ProcessInfo> data) {
        final List<ProcessInfo> list = new ArrayList<>();
        if (data != null) {
            for (ProcessInfo info : data) {
                if (!info.ignored) {
                    list.add(info);
                }
            }
        }
        return list;
    }

    @Override
    public boolean isChecked(int position, long id) {
        // Only the id decides; the position argument is not consulted.
        return selectedItems != null && selectedItems.indexOfKey(id) >= 0;
    }

    public void clearSelection() {
        if (selectedItems != null) {
            selectedItems.clear();
        }
    }

    @Override
    public void setChecked(int position, long id, boolean checked) {
        // The map is created lazily on the first check. Checking an id already present overwrites
        // its position; unchecking an absent id leaves the map as is.
        log("setChecked: itemId=" + id + ", position=" + position + ", isChecked=" + checked);
        if (selectedItems == null) {
            selectedItems = new SelectedItemArray();
        }
        if (checked) {
            selectedItems.put(id, position);
        } else {
            selectedItems.remove(id);
        }
    }

    @Override
    public void onAppsChanged(@NonNull List<ProcessInfo> result) {
        // don't care about it that now
    }

    @Override
    public void onAppsUpdated(@NonNull List<ProcessInfo> result) {
        // Each update from the service replaces the whole list, again without the already-ignored
        // entries.
        adapter.replaceItems(filterAvailableProcesses(result));
    }

    @Override
    public void onCleanProgress(boolean cleaning, int progress) {
        // don't care about it that now
    }

    @Override
    public void onScanProgress(boolean scanning, int progress) {
        // don't care about it that now
    }

    @Override
    public void onIgnoredUpdated(@NonNull List<ProcessInfo> ignored) {
        // don't care about it that now
    }

    private static void log(String message) {
        // Debug logging is disabled.
    }
}
