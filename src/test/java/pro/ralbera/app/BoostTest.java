/*
 * Checks the memory boost path end to end and three service rules. One test selects running apps
 * and follows the fab through the clearing screen to the result screen. It checks that only the
 * non-ignored app is stopped and that its memory is reported. The other tests check progress
 * percentages, the icon cache's eviction, and that a clean requested during a scan waits for that
 * scan. A Recorder listener turns service callbacks into strings so their order can be asserted.
 */
package pro.ralbera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pro.ralbera.app.image.BitmapMemoryCache;
import pro.ralbera.app.listener.ListListener;
import pro.ralbera.app.model.ProcessInfo;
import pro.ralbera.app.service.ProcessService;
import pro.ralbera.app.ui.ClearingProcessActivity;
import pro.ralbera.app.ui.ProcessActivity;
import pro.ralbera.app.ui.ResultActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowMemory.class)
public class BoostTest {
    @After
    public void stopProcesses() {
        Host.stopProcesses();
    }

    @Test
    public void stopsSelectedRunningAppsButNotIgnoredOnes() throws Exception {
        Host.install("com.example.alpha", "Alpha");
        Host.install("com.example.gamma", "Gamma");
        Host.install("com.example.idle", "Idle");
        Host.startProcess("com.example.alpha");
        Host.startProcess("com.example.gamma");
        // Gamma is entered in the ignore list, so it is listed and marked but must not be stopped.
        Host.app().getSharedPreferences("ignore_list", Context.MODE_PRIVATE).edit()
                .putString("com.example.gamma", "0##0##Gamma").commit();
        final ProcessService service = Host.startService(ProcessService.class);

        final ActivityController<ProcessActivity> controller = Robolectric.buildActivity(ProcessActivity.class).setup();
        Host.deliverStarts(service);
        final RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        // Idle has no process, so only alpha and gamma are listed. Waiting on both conditions
        // avoids reading a list the scan has not yet filled.
        Host.waitFor(() -> !service.isWorking() && recycler.getAdapter().getItemCount() == 2);
        recycler.measure(0, 0);
        // Measuring and laying out by hand creates the row views, so their texts can be read.
        recycler.layout(0, 0, 480, 2000);
        final View alphaRow = recycler.getChildAt(0);
        assertEquals("Alpha", ((TextView) alphaRow.findViewById(R.id.text)).getText().toString());
        long pss = 0;
        for (ProcessInfo info : service.getProcesses()) {
            if ("com.example.alpha".equals(info.packageName)) {
                pss = info.pss;
            }
        }
        assertTrue(pss > 0);
        // pss is in KB, so it is multiplied by 1024 before being formatted as bytes. For example,
        // a pss of 2048 shows as the formatted size of 2097152 bytes.
        assertEquals(Formatter.formatFileSize(Host.app(), pss * 1024L),
                ((TextView) alphaRow.findViewById(R.id.text2)).getText().toString());
        assertEquals(View.GONE, alphaRow.findViewById(R.id.mark).getVisibility());
        // The mark is shown only on the ignored gamma row.
        assertEquals(View.VISIBLE, recycler.getChildAt(1).findViewById(R.id.mark).getVisibility());

        controller.get().findViewById(R.id.fab).performClick();
        final ActivityManager am = (ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE);
        Host.waitFor(() -> shadowOf(am).getBackgroundPackage() != null);
        // Only alpha reaches the activity manager, because gamma, although selected, is ignored.
        assertEquals("com.example.alpha", shadowOf(am).getBackgroundPackage());

        final ShadowActivity.IntentForResult clearing = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Collections.singletonList("com.example.alpha"), clearing.intent.getStringArrayListExtra("extra_applications"));
        final ActivityController<ClearingProcessActivity> clearingController =
                Robolectric.buildActivity(ClearingProcessActivity.class, clearing.intent).setup();
        // Two seconds of main looper time let the clearing screen run its timed steps and finish
        // with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        final ShadowActivity clearingShadow = shadowOf(clearingController.get());
        assertTrue(clearingController.get().isFinishing());
        assertEquals(Activity.RESULT_OK, clearingShadow.getResultCode());

        shadowOf(controller.get()).receiveResult(clearing.intent, clearingShadow.getResultCode(), clearingShadow.getResultIntent());
        final Intent result = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        // The freed memory comes back unchanged as alpha's pss in KB, passed through the clearing
        // result into the result screen's extra.
        assertEquals(pss, result.getLongExtra("extra_free_memory", -1));
    }

    /**
     * Records the progress the service reports, as "scan" or "clean" with the value.
     */
    private static class Recorder implements ListListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onAppsChanged(List<ProcessInfo> changed) {
        }

        @Override
        public void onCleanProgress(boolean cleaning, int progress) {
            events.add("clean " + cleaning + " " + progress);
        }

        @Override
        public void onAppsUpdated(List<ProcessInfo> updated) {
        }

        @Override
        public void onIgnoredUpdated(List<ProcessInfo> ignored) {
        }

        @Override
        public void onScanProgress(boolean scanning, int progress) {
            events.add("scan " + scanning + " " + progress);
        }
    }

    @Test
    public void reportsScanAndCleanProgressAsPercentages() {
        final ProcessService service = Host.startService(ProcessService.class);
        final Recorder recorder = new Recorder();
        service.addListener(recorder);
        // Progress is done over total as a percentage. 3 of 12 gives 25, 13 of 12 is capped at
        // 100, a zero total gives 0 instead of dividing by zero, and 50 of 200 cleaned gives 25.
        service.onProgress(3, 12);
        service.onProgress(13, 12);
        service.onProgress(1, 0);
        service.onCleanProgress(50, 200);
        assertEquals(Arrays.asList("scan true 25", "scan true 100", "scan true 0", "clean true 25"), recorder.events);
    }

    @Test
    public void iconCacheDropsTheOldestIconPastItsShareOfTheHeap() {
        final ActivityManager am = (ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE);
        // Each icon takes 60% of the cache, a 0.15 share of the memory class.
        final int side = (int) Math.sqrt(am.getMemoryClass() * 1024 * 1024 * 0.15 * 0.6 / 4);
        final BitmapMemoryCache cache = BitmapMemoryCache.getInstance(Host.app());
        cache.put("first", new BitmapDrawable(Host.app().getResources(), Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)));
        cache.put("second", new BitmapDrawable(Host.app().getResources(), Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)));
        assertNull(cache.get("first"));
        assertNotNull(cache.get("second"));
    }

    @Test
    public void queuesACleanRequestUntilTheScanEnds() throws Exception {
        Host.install("com.example.alpha", "Alpha");
        final ProcessService service = Host.startService(ProcessService.class);
        final Recorder recorder = new Recorder();
        service.addListener(recorder);
        service.cleanProcesses();
        // The service is still scanning right after it starts, so the clean request cannot run
        // yet.
        assertTrue(service.isWorking());
        Host.waitFor(() -> recorder.events.contains("clean false 100"));
        // The clean's first progress event must follow the scan's final one, which shows the
        // request was held until the scan ended.
        assertTrue(recorder.events.indexOf("scan false 100") < recorder.events.indexOf("clean true 0"));
    }
}
