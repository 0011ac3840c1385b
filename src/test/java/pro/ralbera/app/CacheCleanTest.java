/*
 * Tests the cache cleaning screen together with its service. The first test runs the whole path on
 * real cache files: it loads the list, clears the checkbox on one app, opens the clearing screen,
 * and checks which files are gone and what size reaches the result screen. The other tests feed
 * scan results straight to the service. They check how the list groups items, how the selection
 * follows rescans and group checkboxes, and that the first clean asks for storage permission.
 * Helpers build CacheInfo items and groups whose sizes make the selected totals easy to follow.
 */
package pro.ralbera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.format.Formatter;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import pro.ralbera.app.model.CacheGroup;
import pro.ralbera.app.model.CacheInfo;
import pro.ralbera.app.service.StorageService;
import pro.ralbera.app.ui.ClearingStorageActivity;
import pro.ralbera.app.ui.ResultActivity;
import pro.ralbera.app.ui.StorageActivity;
import pro.ralbera.app.ui.adapter.StorageAdapter;

@RunWith(RobolectricTestRunner.class)
public class CacheCleanTest {

    @Test
    public void clearsTickedCachesAndReportsFreedSize() throws Exception {
        Host.install("com.example.alpha", "Alpha");
        Host.install("com.example.beta", "Beta");
        final File alpha = Host.writeCache("com.example.alpha", 100, 5000);
        final File beta = Host.writeCache("com.example.beta", 10);
        // Storage permissions are granted up front, so this clean runs without the permission
        // request checked in the last test.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        final StorageService service = Host.startService(StorageService.class);

        final ActivityController<StorageActivity> controller = Robolectric.buildActivity(StorageActivity.class).setup();
        Host.deliverStarts(service);
        Host.waitFor(() -> !service.isLoading());
        final StorageActivity activity = controller.get();
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertTrue(((CheckBox) Host.row(recycler, "Alpha").findViewById(R.id.checkbox)).isChecked());
        final CheckBox betaBox = Host.row(recycler, "Beta").findViewById(R.id.checkbox);
        assertTrue(betaBox.isChecked());
        // Clearing Beta's checkbox leaves only Alpha's cache to clear.
        betaBox.performClick();

        activity.findViewById(R.id.fab).performClick();
        final ShadowActivity.IntentForResult clearing = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ClearingStorageActivity.class.getName(), clearing.intent.getComponent().getClassName());
        // Pausing and stopping the list screen mimics it going to the background while the
        // clearing screen runs.
        controller.pause().stop();
        final ActivityController<ClearingStorageActivity> clearingController =
                Robolectric.buildActivity(ClearingStorageActivity.class, clearing.intent).setup();
        Host.waitFor(() -> !service.isCleaning());
        // The close menu item sets the result, which the test reads only after the service has
        // stopped cleaning.
        shadowOf(clearingController.get()).clickMenuItem(R.id.action_close);
        final ShadowActivity clearingShadow = shadowOf(clearingController.get());
        assertEquals(Activity.RESULT_OK, clearingShadow.getResultCode());
        assertFalse(alpha.exists());
        // Beta's file survives because its checkbox was cleared.
        assertTrue(beta.exists());

        shadowOf(activity).receiveResult(clearing.intent, clearingShadow.getResultCode(), clearingShadow.getResultIntent());
        final Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        // The expected freed size is (4096 + 5000) / 1024, which integer division makes 8 rather
        // than 8.9.
        assertEquals((4096 + 5000) / 1024, result.getLongExtra("extra_free_storage", -1));
    }

    private static CacheInfo item(String name, long size) {
        final CacheInfo item = new CacheInfo("/cache/" + name);
        item.label = name;
        item.size = size;
        return item;
    }

    private static CacheGroup group(CacheInfo... items) {
        // Copying into an ArrayList gives a list that can grow or shrink, which the fixed-size
        // Arrays.asList view cannot.
        final CacheGroup group = new CacheGroup("/cache/g", new ArrayList<>(Arrays.asList(items)));
        group.label = "g";
        return group;
    }

    private static void assertSelected(StorageActivity activity, long size) {
        final String message = ((TextView) activity.findViewById(R.id.text_message)).getText().toString();
        // The message is the selected label, a space and the short formatted size, so sizes here
        // are compared through the same formatter.
        assertEquals(activity.getString(R.string.storage_selected) + " " + Formatter.formatShortFileSize(activity, size), message);
    }

    private static CheckBox box(RecyclerView recycler, String label) {
        return Host.row(recycler, label).findViewById(R.id.checkbox);
    }

    @Test
    public void groupsLooseItemsAndKeepsOnlyPresentSelectionsOnRescan() throws Exception {
        final StorageService service = Host.startService(StorageService.class);
        final CacheGroup group = group(item("s1", 4000), item("s2", 8000));
        // Loose items x (1000) and y (2000) sit beside a group of 12000.
        service.onScanResult(Arrays.asList(item("x", 1000), group, item("y", 2000)));
        final StorageActivity activity = Robolectric.buildActivity(StorageActivity.class).setup().get();
        final StorageAdapter adapter = (StorageAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();

        assertEquals(2, adapter.getItems().size());
        // The real group comes first, and the loose items are wrapped in an others group, y before
        // x because larger sizes sort first. Items compare by path, so the expected items with
        // size 0 still match.
        assertEquals(group, adapter.getItems().get(0));
        assertEquals(Arrays.asList(item("y", 0), item("x", 0)), adapter.getItems().get(1).getItems());
        assertEquals(activity.getString(R.string.storage_group_others), adapter.getItems().get(1).label);
        // Everything starts selected: 12000 + 1000 + 2000 = 15000.
        assertSelected(activity, 15000);

        service.onScanResult(Collections.singletonList(group(item("s1", 4000))));
        assertEquals(1, adapter.getItems().size());
        // After a rescan that holds only s1, the selections of missing items are dropped and only
        // s1's 4000 stays.
        assertSelected(activity, 4000);
    }

    @Test
    public void groupRowsTickTheirChildrenAndCollapse() throws Exception {
        final StorageService service = Host.startService(StorageService.class);
        service.onScanResult(Arrays.asList(item("x", 1000), group(item("s1", 4000), item("s2", 8000))));
        final StorageActivity activity = Robolectric.buildActivity(StorageActivity.class).setup().get();
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The five rows are the two groups, g's two children and x.
        assertEquals(5, recycler.getAdapter().getItemCount());

        box(recycler, "s1").performClick();
        // Unticking s1 takes 4000 off 13000 and leaves g unticked, because not all of its children
        // are ticked.
        assertSelected(activity, 9000);
        assertFalse(box(recycler, "g").isChecked());
        box(recycler, "s1").performClick();
        assertSelected(activity, 13000);
        assertTrue(box(recycler, "g").isChecked());
        box(recycler, "g").performClick();
        // Unticking g unticks both children, leaving x's 1000; ticking g again restores all three.
        assertSelected(activity, 1000);
        assertFalse(box(recycler, "s2").isChecked());
        box(recycler, "g").performClick();
        assertSelected(activity, 13000);
        assertTrue(box(recycler, "s1").isChecked());
        assertTrue(box(recycler, "s2").isChecked());

        Host.row(recycler, "g").performClick();
        // Clicking g's row rather than its box collapses the group and hides its two children,
        // while x stays visible.
        assertEquals(3, recycler.getAdapter().getItemCount());
        Host.row(recycler, "x");
    }

    @Test
    public void asksTheSystemForStorageOnFirstUseThenCleans() {
        final StorageService service = Host.startService(StorageService.class);
        service.onScanResult(Collections.singletonList(group(item("s1", 4000))));
        final StorageActivity activity = Robolectric.buildActivity(StorageActivity.class).setup().get();

        activity.findViewById(R.id.fab).performClick();
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The first clean asks for permission with request code 10. Granting both permissions, 0
        // being PackageManager.PERMISSION_GRANTED, goes on to the clearing screen.
        assertEquals(10, request.requestCode);
        activity.onRequestPermissionsResult(10, request.requestedPermissions, new int[]{0, 0});
        assertEquals(ClearingStorageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
