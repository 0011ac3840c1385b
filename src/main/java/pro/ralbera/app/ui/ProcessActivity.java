/*
 * Shows the running apps from a bound process service and starts stopping them. On first creation
 * it starts a scan, builds an empty list and binds to the service. Once connected, the service
 * becomes the presenter and feeds the list through the ListListener callbacks, which the activity
 * receives only between onStart and onStop. The floating button gathers the selected, non-ignored
 * packages and their memory, asks the presenter to clean, and opens the clearing screen for a
 * result. A successful result is handed on to the result screen, and the list closes.
 */
package pro.ralbera.app.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import pro.ralbera.app.R;
import pro.ralbera.app.listener.AppManager;
import pro.ralbera.app.listener.ListListener;
import pro.ralbera.app.model.ProcessInfo;
import pro.ralbera.app.service.ProcessService;
import pro.ralbera.app.ui.adapter.ProcessAdapter;
import pro.ralbera.app.ui.view.EmptyRecyclerView;
import pro.ralbera.app.ui.view.ListDividerDecoration;

/**
 * Lists the running apps that ProcessService found, and has the service stop the selected ones
 * that are not ignored while ClearingProcessActivity plays. Its result is forwarded to
 * ResultActivity.
 */
public class ProcessActivity extends BaseActivity implements ListListener {
    private AppManager presenter;
    private ServiceConnection serviceConnection;
    private boolean bound;
    private ProcessAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process);
        setActivityTitle();

        // Only a fresh start launches the scan. A recreated activity reconnects to the service and
        // takes whatever list it already holds.
        if (savedInstanceState == null) {
            final Intent service = new Intent(this, ProcessService.class);
            service.setAction("com.duspeedbooster.process.SCAN");
            startService(service);
        }

        final EmptyRecyclerView recyclerView = (EmptyRecyclerView) findViewById(R.id.recycler);
        // The adapter starts with no items and is filled when the service reports.
        adapter = new ProcessAdapter(null);
        recyclerView.setEmptyView(findViewById(android.R.id.empty));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new ListDividerDecoration(this));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before the service connects, or while the screen is closing, does
                // nothing.
                if (!isFinishing() && presenter != null) {
                    final ArrayList<String> applications = new ArrayList<>();
                    long freeMemory = 0L;
                    for (ProcessInfo info : adapter.getItems()) {
                        // Ignored apps stay in the list and can be selected, but they are never
                        // sent to be stopped or counted. For example, selected alpha with pss 1200
                        // and a selected ignored app with pss 800 give one package and 1200.
                        if (info.selected && !info.ignored) {
                            applications.add(info.packageName);
                            freeMemory += info.pss;
                        }
                    }
                    presenter.cleanProcesses();

                    final Intent intent = new Intent(ProcessActivity.this, ClearingProcessActivity.class);
                    intent.putStringArrayListExtra("extra_applications", applications);
                    // Passed in kilobytes
                    intent.putExtra("extra_free_memory", freeMemory);
                    startActivityForResult(intent, 3001);
                }
            }
        });

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                presenter = ((ProcessService.ProcessServiceBinder) service).getService();
                presenter.addListener(ProcessActivity.this);
                // Null means no scan has finished yet; the list then arrives through onAppsUpdated.
                final List<ProcessInfo> apps = presenter.getProcesses();
                if (apps != null) {
                    onAppsUpdated(apps);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                presenter.removeListener(ProcessActivity.this);
                presenter = null;
            }
        };
        // bindService can return false, and then onDestroy must not unbind, so the result is kept.
        bound = bindService(new Intent(this, ProcessService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancel, leaves the list open.
        if (requestCode == 3001 && resultCode == Activity.RESULT_OK) {
            final Intent intent = new Intent(this, ResultActivity.class);
            // A missing result intent is reported as zero freed memory.
            intent.putExtra("extra_free_memory", data != null ? data.getLongExtra("extra_free_memory", 0L) : 0L);
            startActivity(intent);
            // Finishing here keeps Back on the result screen from returning to this list.
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Before the first connection the presenter is null; the connection callback adds the
        // listener at that point instead.
        if (presenter != null) {
            presenter.addListener(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (presenter != null) {
            presenter.removeListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bound) {
            unbindService(serviceConnection);
        }
    }

    /**
     * Shows the running apps of the list, each selected; ignored ones show marked.
     */
    @Override
    public void onAppsUpdated(@NonNull List<ProcessInfo> apps) {
        final List<ProcessInfo> running = new ArrayList<>();
        for (ProcessInfo info : apps) {
            if (info.running) {
                // Each running app is selected by default, written onto the ProcessInfo objects
                // the service passed in, so the fab click later reads the same flags. Apps that
                // are not running are left out of the list.
                info.selected = true;
                running.add(info);
            }
        }
        adapter.replaceItems(running);
    }

    @Override
    public void onAppsChanged(@NonNull List<ProcessInfo> changed) {
        adapter.updateItems(changed);
    }

    @Override
    public void onIgnoredUpdated(@NonNull List<ProcessInfo> ignored) {
    }

    @Override
    public void onCleanProgress(boolean cleaning, int progress) {
    }

    @Override
    public void onScanProgress(boolean scanning, int progress) {
    }
}
