/*
 * Robolectric tests for the result screen, which shows freed memory or freed storage with its unit
 * and has a card button that opens the ignore list. The tests also cover the AppUtils size
 * formatting at each unit boundary.
 */
package pro.ralbera.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pro.ralbera.app.image.AppUtils;
import pro.ralbera.app.ui.IgnoredProcessActivity;
import pro.ralbera.app.ui.ResultActivity;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {

    /**
     * The extra's name decides whether the screen reports memory or storage; the value is in
     * kilobytes.
     */
    private static Activity show(String extra, long kilobytes) {
        final Intent intent = new Intent(Host.app(), ResultActivity.class).putExtra(extra, kilobytes);
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsFreedMemoryOrStorageAndOpensIgnoreList() {
        // 3072 KB crosses 1024, so the unit is MB; the number is compared through formatSizeParts
        // rather than as a literal.
        final Activity memory = show("extra_free_memory", 3072);
        assertEquals(memory.getString(R.string.result_process_title), text(memory, R.id.text2));
        assertEquals(AppUtils.formatSizeParts(3072)[0], text(memory, R.id.text_result));
        assertEquals("MB", text(memory, R.id.text));

        final Activity storage = show("extra_free_storage", 512);
        assertEquals(storage.getString(R.string.result_cache_title), text(storage, R.id.text2));
        // 512 stays under 1024, so it is shown unchanged with KB.
        assertEquals("512", text(storage, R.id.text_result));
        assertEquals("KB", text(storage, R.id.text));

        final RecyclerView cards = storage.findViewById(R.id.recycler);
        // Measure and layout make the RecyclerView create its card views, so the first card's
        // button exists to click.
        cards.measure(0, 0);
        cards.layout(0, 0, 480, 2000);
        cards.getChildAt(0).findViewById(R.id.button).performClick();
        assertEquals(IgnoredProcessActivity.class.getName(),
                shadowOf(storage).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void formatsSizesAtUnitBounds() {
        // formatSize takes bytes. 1023 stays in B with no decimal, 1024 becomes "1.0 KB", and 150
        // KB shows no decimal. 2L << 30 is built as a long so the 2 GB value does not overflow an
        // int.
        assertEquals("1023 B", AppUtils.formatSize(1023));
        assertEquals("1.0 KB", AppUtils.formatSize(1024));
        assertEquals("150 KB", AppUtils.formatSize(150 * 1024));
        assertEquals("1.0 MB", AppUtils.formatSize(1024 * 1024));
        assertEquals("2.0 GB", AppUtils.formatSize(2L << 30));
        // formatSizeParts starts one unit higher, at KB: 1023 stays KB, 1024 moves to MB, 1024 ×
        // 1024 moves to GB, and 1024³ still reads GB.
        assertArrayEquals(new String[]{"1023", "KB"}, AppUtils.formatSizeParts(1023));
        assertEquals("MB", AppUtils.formatSizeParts(1024)[1]);
        assertEquals("GB", AppUtils.formatSizeParts(1024 * 1024)[1]);
        assertEquals("GB", AppUtils.formatSizeParts(1024L * 1024 * 1024)[1]);
    }
}
