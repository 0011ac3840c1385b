/*
 * Static helpers that resolve a theme color attribute, measure and format storage sizes, open the
 * system app-details screen and animate a view's visibility change. The methods keep no state.
 * openAppSettings checks canResolveIntent before it starts the intent, and getThemeColor passes
 * failures to logError.
 */
package pro.ralbera.app.image;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.view.ViewCompat;
import android.util.TypedValue;
import android.view.View;

import java.util.List;
import java.util.Locale;

public class AppUtils {
    /**
     * Returns 0 when the context is null, when the attribute holds no color (0 is the getColor
     * default), or when resolving throws.
     */
    public static int getThemeColor(Context context, int attrId) {
        int color = 0;

        if (context == null) {
            return color;
        }

        try {
            TypedArray typedArray = context.obtainStyledAttributes(new TypedValue().data, new int[]{attrId});
            color = typedArray.getColor(0, color);
            typedArray.recycle();
        } catch (Exception e) {
            logError("Can't fetch color from attribute: " + attrId + ". " + e.getMessage());
        }

        return color;
    }

    /**
     * Multiplies the available or total block count by the block size. Because the locals are
     * long, the older int getters are widened before the multiply, so large volumes don't overflow
     * int: 1,000,000 blocks of 4096 bytes give 4,096,000,000.
     */
    public static long getStorageBytes(StatFs stat, boolean available) {
        long blockSize, cntBlocks, freeBlocks;
        // The long-returning getters exist from API 18; older versions only have the int ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            cntBlocks = stat.getBlockCountLong();
            freeBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            cntBlocks = stat.getBlockCount();
            freeBlocks = stat.getAvailableBlocks();
        }
        return (available ? freeBlocks : cntBlocks) * blockSize;
    }

    /**
     * Picks the largest binary unit not above the value and uses Locale.US, so the separator is
     * always a dot. MB and KB drop the decimal above 100: 1536 gives "1.5 KB", 157286400 gives
     * "150 MB" and 1023 gives "1023 B".
     */
    public static String formatSize(long bytes) {
        String result;
        final long k = 1024, m = k * k, g = m * k;
        if (bytes >= g) {
            float gb = (float) bytes / g;
            result = String.format(Locale.US, "%.1f GB", gb);
        } else if (bytes >= m) {
            float mb = (float) bytes / m;
            result = String.format(Locale.US, mb > 100 ? "%.0f MB" : "%.1f MB", mb);
        } else if (bytes >= k) {
            float kb = (float) bytes / k;
            result = String.format(Locale.US, kb > 100 ? "%.0f KB" : "%.1f KB", kb);
        } else {
            result = String.format(Locale.US, "%d B", bytes);
        }
        return result;
    }

    /**
     * Opens the system details screen for packageName. If no activity can handle the intent,
     * nothing happens, where startActivity would throw ActivityNotFoundException.
     */
    public static void openAppSettings(Context context, String packageName) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + packageName));
        if (canResolveIntent(context, intent)) {
            context.startActivity(intent);
        }
    }

    /**
     * Does nothing if the view is null or already has the target visibility. Showing makes the
     * view visible first, then grows it from zero scale and 0.6 alpha. Hiding shrinks it the same
     * way and applies the new visibility only in the end action, so the view stays visible while
     * it animates.
     */
    public static void animateVisibility(final View view, final int visibility, long duration) {
        if (view == null) {
            return;
        }
        if (view.getVisibility() != visibility) {
            if (visibility == View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
                ViewCompat.setAlpha(view, 0.6f);
                ViewCompat.setScaleY(view, 0f);
                ViewCompat.setScaleX(view, 0f);
                ViewCompat.animate(view)
                        .setDuration(duration)
                        .alpha(1f)
                        .scaleY(1f)
                        .scaleX(1f)
                        .start();
            } else {
                ViewCompat.animate(view)
                        .setDuration(duration)
                        .alpha(0.6f)
                        .scaleY(0f)
                        .scaleX(0f)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    view.setVisibility(visibility);
                                } catch (Exception e) {
                                    // Ignored
                                }
                            }
                        })
                        .start();
            }
        }
    }

    private static void logError(String s) {
        // Errors are not logged
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY limits matches to activities that accept CATEGORY_DEFAULT, the ones
        // an implicit startActivity can launch.
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }

    /**
     * Splits a size in kilobytes, as all callers pass it, into the number and its unit: 1536 gives
     * "1.5" and "MB".
     */
    public static String[] formatSizeParts(long bytes) {
        String[] result = new String[2];
        final long k = 1024, m = k * k, g = m * k;
        // Uses the default locale, so unlike formatSize the decimal separator follows the device
        // settings. Values below 1024 stay whole numbers, and each step up divides by 1024:
        // 2097152 gives "2.0" and "GB".
        if (bytes < k) {
            result[0] = String.valueOf(bytes);
            result[1] = "KB";
        } else if (bytes < m) {
            result[0] = String.format(Locale.getDefault(), "%.1f", ((double) bytes / k));
            result[1] = "MB";
        } else {
            result[0] = String.format(Locale.getDefault(), "%.1f", ((double) bytes / k / k));
            result[1] = "GB";
        }
        return result;
    }
}
