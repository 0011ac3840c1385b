/*
 * Robolectric tests for the ignore list kept in the "ignore_list" shared preferences. Each entry
 * is keyed by package name and holds fields joined by "##", with the label last. The tests tick an
 * app on the add screen, remove it in action mode, list stored entries without waiting for a scan,
 * and read records through IgnoreManager, skipping bad ones.
 */
package pro.ralbera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import pro.ralbera.app.listener.Callbacks;
import pro.ralbera.app.manager.IgnoreManager;
import pro.ralbera.app.model.ProcessInfo;
import pro.ralbera.app.service.ProcessService;
import pro.ralbera.app.ui.AddIgnoredProcessActivity;
import pro.ralbera.app.ui.IgnoredProcessActivity;

@RunWith(RobolectricTestRunner.class)
public class IgnoreListTest {

    /**
     * Depth-first search of the view tree for the action menu item with the given menu id. It
     * returns the first match in child order, or null, and a caller's performClick on null would
     * throw.
     */
    private static View actionItem(View view, int id) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = actionItem(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void addsTickedAppsAndRemovesThemInActionMode() throws Exception {
        // Two installed packages, so the add list is expected to settle at exactly two rows.
        Host.install("com.example.alpha", "Alpha");
        Host.install("com.example.beta", "Beta");
        final ProcessService service = Host.startService(ProcessService.class);
        final SharedPreferences prefs = Host.app().getSharedPreferences("ignore_list", Context.MODE_PRIVATE);

        final ActivityController<AddIgnoredProcessActivity> add = Robolectric.buildActivity(AddIgnoredProcessActivity.class).setup();
        final RecyclerView addList = add.get().findViewById(R.id.recycler);
        Host.waitFor(() -> !service.isWorking() && addList.getAdapter().getItemCount() == 2);
        // Host.row lays the list out first; the click ticks Alpha only, which is why Beta must not
        // be stored.
        Host.row(addList, "Alpha").performClick();
        add.get().finish();
        add.pause().stop().destroy();
        // The check runs after the screen is destroyed, so saving the ticked apps when it closes
        // is enough to pass; the label is the last field.
        assertTrue(prefs.getString("com.example.alpha", "").endsWith("##Alpha"));
        assertFalse(prefs.contains("com.example.beta"));

        final ActivityController<IgnoredProcessActivity> ignored = Robolectric.buildActivity(IgnoredProcessActivity.class).setup();
        final RecyclerView list = ignored.get().findViewById(R.id.recycler);
        // One stored entry is expected to give two rows here; the next test likewise expects one
        // row more than its entries, and zero once the last entry is removed.
        Host.waitFor(() -> list.getAdapter().getItemCount() == 2);
        Host.row(list, "Alpha").performClick();
        // With a condition that is always true, waitFor just idles the main looper once, letting
        // the action mode's menu be laid out.
        Host.waitFor(() -> true);
        actionItem(ignored.get().getWindow().getDecorView(), R.id.action_remove).performClick();
        // The preference is expected to be gone as soon as the click returns, while the list
        // empties only after more looper runs.
        assertFalse(prefs.contains("com.example.alpha"));
        Host.waitFor(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void listsStoredEntriesBeforeAnyScanAndDropsARemovedOne() throws Exception {
        // Entries are written with commit, so they are stored before the service and the screen
        // start.
        Host.app().getSharedPreferences("ignore_list", Context.MODE_PRIVATE).edit()
                .putString("com.example.alpha", "0##0##Alpha")
                .putString("com.example.beta", "0##0##Beta").commit();
        Host.startService(ProcessService.class);

        final ActivityController<IgnoredProcessActivity> ignored = Robolectric.buildActivity(IgnoredProcessActivity.class).setup();
        final RecyclerView list = ignored.get().findViewById(R.id.recycler);
        Host.waitFor(() -> true);
        // Three rows for two stored entries, after only one idle pass and no scan wait.
        assertEquals(3, list.getAdapter().getItemCount());
        Host.row(list, "Alpha").performClick();
        Host.waitFor(() -> true);
        actionItem(ignored.get().getWindow().getDecorView(), R.id.action_remove).performClick();
        Host.waitFor(() -> true);
        assertEquals(2, list.getAdapter().getItemCount());
        // Host.row throws an AssertionError when no row has this label, so this call checks that
        // Beta is still listed.
        Host.row(list, "Beta");
    }

    @Test
    public void readsIgnoreRecordsSkippingBadOnes() throws Exception {
        // There are four records: one well-formed with "##" inside its label, one with a
        // non-numeric first field, one with only two fields, and one stored as an int. Only the
        // first may load.
        Host.app().getSharedPreferences("ignore_list", Context.MODE_PRIVATE).edit()
                .putString("com.example.alpha", "7##9##Al##pha")
                .putString("com.example.bad", "x##9##Bad")
                .putString("com.example.short", "7##Short")
                .putInt("com.example.number", 3).commit();
        final List<ProcessInfo> loaded = new ArrayList<>();
        new IgnoreManager().sendIgnored(Host.app(), new Callbacks.IgnoreListener() {
            @Override
            public void onIgnoredLoaded(List<ProcessInfo> ignored) {
                loaded.addAll(ignored);
            }

            @Override
            public void onAdded(boolean success, ProcessInfo... info) {
            }

            @Override
            public void onRemoved(boolean success, ProcessInfo... info) {
            }
        });
        // One idle pass lets the loaded list reach the main thread.
        Host.waitFor(() -> true);
        assertEquals(1, loaded.size());
        final ProcessInfo alpha = loaded.get(0);
        assertEquals("com.example.alpha", alpha.packageName);
        // The fields come out as icon 7 and label resource 9, and the label keeps everything after
        // the second separator, so "Al##pha" survives whole.
        assertEquals(Integer.valueOf(7), alpha.icon);
        assertEquals(9, alpha.labelRes);
        assertEquals("Al##pha", alpha.label);
        assertTrue(alpha.ignored);
    }
}
