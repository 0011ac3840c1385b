/*
 * Robolectric tests for the two clearing screens, which hold back the back key while their work is
 * still running, and whose toolbar close icon then finishes the screen with RESULT_OK and the
 * freed amount they were started with. The first test holds the storage clean on an executor that
 * never runs it, and freezes the frame clock so the process screen's icons keep sliding. The
 * second test draws frames by hand, rotates the process screen, and checks two things: the new
 * instance finishes, and the destroyed one's animation stops.
 */
package pro.ralbera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import pro.ralbera.app.model.CacheInfo;
import pro.ralbera.app.service.StorageService;
import pro.ralbera.app.ui.ClearingProcessActivity;
import pro.ralbera.app.ui.ClearingStorageActivity;

@RunWith(RobolectricTestRunner.class)
public class ClearingControlsTest {

    /**
     * The back press must leave the screen open. A click on each ImageButton in the toolbar, which
     * includes the navigation icon, must then finish it. The result intent must carry the same
     * long extra the screen was started with.
     */
    private static void assertBackBlockedAndCloseIconReturns(Activity activity, String extra, long value) {
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        final Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default of -1 can never equal the positive values passed in, so a missing extra
        // fails here.
        assertEquals(value, shadowOf(activity).getResultIntent().getLongExtra(extra, -1));
    }

    @Test
    public void backIsBlockedWhileWorkRunsAndTheCloseIconReturnsTheResult() {
        // The clean task is held, so the storage clean is still running while the screen shows.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // The service is started and bound first. An empty scan result comes in before cleanCache,
        // and the clean of one entry is then queued on the held executor, so it never completes
        // while the screen is shown.
        final StorageService service = Host.startService(StorageService.class);
        service.onScanResult(new ArrayList<>());
        service.cleanCache(Collections.singletonList(new CacheInfo("/none")));
        final Intent storage = new Intent(Host.app(), ClearingStorageActivity.class).putExtra("extra_free_storage", 7L);
        assertBackBlockedAndCloseIconReturns(
                Robolectric.buildActivity(ClearingStorageActivity.class, storage).setup().get(), "extra_free_storage", 7L);

        // No frame is drawn while the clock stands, so the icons are still sliding.
        ShadowChoreographer.setPaused(true);
        // One application and a freed-memory value of 9 are passed in; the paused Choreographer
        // keeps its icon animation from reaching the end.
        final Intent process = new Intent(Host.app(), ClearingProcessActivity.class)
                .putStringArrayListExtra("extra_applications", new ArrayList<>(Collections.singletonList("com.example.alpha")))
                .putExtra("extra_free_memory", 9L);
        assertBackBlockedAndCloseIconReturns(
                Robolectric.buildActivity(ClearingProcessActivity.class, process).setup().get(), "extra_free_memory", 9L);
    }

    /**
     * Moves the clock on one frame at a time, so that the paused Choreographer draws each frame.
     */
    private static void drawFrames(int millis) {
        // Each pass advances 15 ms, so the count rounds up: 300 gives 20 passes, and 20 would give
        // 2 passes, or 30 ms.
        for (int i = 0; i < millis; i += 15) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
        }
    }

    @Test
    public void aRotationAfterTheLastIconEndsTheProcessScreenAndStopsTheOldAnimation() {
        // Frames now advance only through drawFrames, so the test sets how far the animation has
        // gone.
        ShadowChoreographer.setPaused(true);
        final Intent process = new Intent(Host.app(), ClearingProcessActivity.class)
                .putStringArrayListExtra("extra_applications", new ArrayList<>(Collections.singletonList("com.example.alpha")));
        final ActivityController<ClearingProcessActivity> controller = Robolectric.buildActivity(ClearingProcessActivity.class, process).setup();
        // 300 ms lets the animation run partway, so the old screen shows an in-between percentage.
        drawFrames(300);
        final ClearingProcessActivity old = controller.get();
        // The text is captured before teardown, to prove later that the old instance stops
        // updating.
        final String percent = ((TextView) old.findViewById(R.id.text_result)).getText().toString();
        final Bundle state = new Bundle();
        // State is saved before pause, stop and destroy, as on a rotation; the bundle carries the
        // progress into the new instance.
        controller.saveInstanceState(state).pause().stop().destroy();
        final ClearingProcessActivity recreated = Robolectric.buildActivity(ClearingProcessActivity.class, process).setup(state).get();
        drawFrames(400);
        assertTrue(recreated.isFinishing());
        // The old activity's text matches the captured value after 400 ms more of frames, so its
        // animation was stopped on destroy.
        assertEquals(percent, ((TextView) old.findViewById(R.id.text_result)).getText().toString());
    }
}
