/*
 * Shows the progress and then the outcome of a storage cache clean run by StorageService. The
 * activity binds to the service and, while started, registers as its event listener;
 * setupPresenterData asks whether cleaning is still going and either shows the progress panel or
 * jumps to the result panel with the freed size. Progress events switch the ring from its running
 * state to a percentage, onCleanResult formats the freed size and stores it as the activity
 * result, and onDone swaps the panels. Back stays blocked until a result intent exists, while the
 * close action and the toolbar icon fall back to the size passed in by the caller.
 */
package pro.ralbera.app.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import pro.ralbera.app.R;
import pro.ralbera.app.model.CacheInfo;
import pro.ralbera.app.image.AppUtils;
import pro.ralbera.app.listener.ProcessEventListener;
import pro.ralbera.app.listener.ProcessManager;
import pro.ralbera.app.service.StorageService;
import pro.ralbera.app.ui.drawable.RingProgressDrawable;

public class ClearingStorageActivity extends BaseActivity implements ProcessEventListener {
    private ServiceConnection connection;
    /**
     * Whether bindService accepted the binding, so onDestroy unbinds only then.
     */
    private boolean bound;
    private RingProgressDrawable progressDrawable;
    private TextView messageText;
    private TextView resultText;
    private ViewGroup rootView;
    private ViewGroup progressContainer;
    private ViewGroup resultContainer;
    /**
     * Non-null only while connected to StorageService.
     */
    private ProcessManager presenter;
    /**
     * Result returned to the caller, set by onCleanResult with the freed size or built from the
     * caller's extra by a close action. Once it is non-null, back is allowed.
     */
    private Intent resultIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate: extra free storage - " + getIntent().getLongExtra("extra_free_storage", 0));
        setContentView(R.layout.activity_clearing_storage);
        setupToolbar();

        rootView = (ViewGroup) findViewById(android.R.id.content);
        progressContainer = (ViewGroup) findViewById(R.id.container);
        resultContainer = (ViewGroup) findViewById(R.id.container_result);
        resultText = (TextView) findViewById(R.id.text_result);
        messageText = (TextView) findViewById(R.id.text_message);

        final ImageView image = (ImageView) findViewById(R.id.image);

        progressDrawable = new RingProgressDrawable(this, image);
        progressDrawable.setStrokeWidth(4);
        progressDrawable.setGradientColors(
                ContextCompat.getColor(this, R.color.colorCacheGradient1),
                ContextCompat.getColor(this, R.color.colorCacheGradient2),
                ContextCompat.getColor(this, R.color.colorCacheGradient3));
        progressDrawable.setBackgroundColor(Color.BLACK);
        progressDrawable.setAlpha(204);
        progressDrawable.setDrawBackground(true);
        progressDrawable.setTrackColor(ContextCompat.getColor(this, R.color.colorButton2));
        progressDrawable.setSizeRatio(0.75f);

        image.setImageDrawable(progressDrawable);

        connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder binder) {
                log("onServiceConnected: ");
                // The binder exposes the service object directly; setupPresenterData then
                // registers the listener and shows the current state, since onStart usually ran
                // before this and found presenter null.
                presenter = ((StorageService.StorageServiceBinder) binder).getService();

                setupPresenterData();
            }

            public void onServiceDisconnected(ComponentName className) {
                log("onServiceDisconnected: ");
                // The listener is removed before the reference is dropped; while presenter is
                // null, onStart only shows the progress panel.
                presenter.removeListener(ClearingStorageActivity.this);
                presenter = null;
            }
        };

        final Intent intent = new Intent(this, StorageService.class);
        bound = bindService(intent, connection, BIND_AUTO_CREATE);

        if (savedInstanceState == null) {
            ViewTreeObserver vto = rootView.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        final ViewTreeObserver vto = rootView.getViewTreeObserver();
                        vto.removeOnPreDrawListener(this);
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_clearing, menu);
        return true;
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.action_close:
                // If onCleanResult never ran, the size the caller passed in (0 if absent) is
                // returned instead.
                if (resultIntent == null) {
                    resultIntent = new Intent();
                    resultIntent.putExtra("extra_free_storage", getIntent().getLongExtra("extra_free_storage", 0));
                }
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        log("onResume");
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        log("onStart");
        super.onStart();
        // On a restart the service is already known, so the listener is added again and the state
        // re-read, which catches a clean that finished while stopped; without a connection the
        // progress panel is shown until one arrives.
        if (presenter != null) {
            setupPresenterData();
        } else {
            onStarted();
        }
    }

    private void setupPresenterData() {
        // Registering before the state check means every event from here on is delivered; this
        // runs on each connect and each restart, and onStop removes the listener again.
        presenter.addListener(this);
        // isCleaning() returning false is handled as cleaning finished: the final size is shown
        // and the result panel replaces the progress panel. True is handled as still running.
        if (!presenter.isCleaning()) {
            log("setupPresenterData: cleaning finished");
            onCleanResult(presenter.getFreedSpace());
            onDone();
        } else {
            log("setupPresenterData: cleaning NOT finished");
            onStarted();
        }
    }

    @Override
    protected void onStop() {
        log("onStop");
        super.onStop();
        if (presenter != null) {
            // Events are not received while stopped; onStart re-reads the state instead.
            presenter.removeListener(this);
        }
    }

    @Override
    public void onStarted() {
        // Shows the progress panel, hides the result panel, and starts the ring's running state
        // until real progress arrives.
        progressContainer.setVisibility(View.VISIBLE);
        resultContainer.setVisibility(View.GONE);
        progressDrawable.start();
    }

    @Override
    public void onCleanProgress(int progress) {
        // The first progress event ends the running state that onStarted began, so from then on
        // the ring shows the actual fraction.
        if (progressDrawable.isRunning()) {
            progressDrawable.stop();
        }
        // progress is a percentage, so 45 draws the ring to 0.45 and shows "45%".
        progressDrawable.setProgressRange(0, progress / 100f);
        messageText.setText(String.format(Locale.US,
                "%d%%", progress));
    }

    @Override
    public void onScanProgress(int progress, String packageName, long usedSize, CacheInfo item) {
        // do nothing
    }

    @Override
    public void onScanResult(List<CacheInfo> list) {
        // do nothing
    }

    @Override
    public void onCleanResult(long freedSize) {
        // The result is replaced on every call and set at once, so a later finish by any route
        // returns the freed size.
        resultIntent = new Intent();
        resultIntent.putExtra("extra_free_storage", freedSize);
        setResult(Activity.RESULT_OK, resultIntent);

        // formatSizeParts yields two strings that are joined for display; the bold span covers
        // exactly the first string's characters.
        final String size_formatted[] = AppUtils.formatSizeParts(freedSize);
        final SpannableString span = new SpannableString(size_formatted[0] + size_formatted[1]);
        span.setSpan(new StyleSpan(Typeface.BOLD), 0, size_formatted[0].length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        resultText.setText(span);
    }

    @Override
    public void onDone() {
        // Called after the result, either by the service or by setupPresenterData when cleaning
        // was already over.
        progressContainer.setVisibility(View.GONE);
        resultContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void finish() {
        // Every exit goes through here, so the transition applies to all of them.
        super.finish();
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    @Override
    protected void setupToolbar() {
        final Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_close);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The isFinishing check keeps a second click during closing from navigating
                    // again.
                    if (!isFinishing() && canNavigateUp()) {
                        final Intent upIntent = NavUtils.getParentActivityIntent(ClearingStorageActivity.this);
                        if (NavUtils.shouldUpRecreateTask(ClearingStorageActivity.this, upIntent)) {
                            // This activity is NOT part of this app's task, so create a new task
                            // when navigating up, with a synthesized back stack.
                            TaskStackBuilder.create(ClearingStorageActivity.this)
                                    // Add all of this activity's parents to the back stack
                                    .addNextIntentWithParentStack(upIntent)
                                            // Navigate up to the closest parent
                                    .startActivities();
                        } else {
                            // Same fallback as the close action: without a cleaning result, the
                            // caller's own value, or 0 if absent, is returned.
                            if (resultIntent == null) {
                                resultIntent = new Intent();
                                resultIntent.putExtra("extra_free_storage", getIntent().getLongExtra("extra_free_storage", 0));
                            }
                            setResult(Activity.RESULT_OK, resultIntent);
                            ClearingStorageActivity.this.finish();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // blocked on progress
        if (resultIntent != null) {
            // Back is ignored until a result exists, set either by onCleanResult or by a close
            // action.
            super.onBackPressed();
        }
    }

    private static void log(String message) {
        // Debug logging is disabled.
    }
}
