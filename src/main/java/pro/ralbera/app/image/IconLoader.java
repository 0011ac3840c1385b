/*
 * Loads the icon of an installed application, taking the package name as the data object.
 * ImageLoader's background tasks then cache the icon and show it in an ImageView.
 */
package pro.ralbera.app.image;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Загрузчик иконок установленных приложений (сервисов)
 */
public class IconLoader extends ImageLoader {
    public IconLoader(Context context) {
        super(context);
    }

    /**
     * Returns null if the package isn't installed or its icon is not a BitmapDrawable. ImageLoader
     * then binds nothing, and the view keeps its loading placeholder.
     */
    public static Bitmap loadAppIcon(PackageManager pm, String packageName) {
        Bitmap result = null;
        try {
            Drawable drawable = pm.getApplicationIcon(packageName);
            if (drawable instanceof BitmapDrawable) {
                result = ((BitmapDrawable) drawable).getBitmap();
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    private Bitmap loadIcon(String packageName) {
        return loadAppIcon(context.getPackageManager(), packageName);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        return loadIcon(String.valueOf(data));
    }
}
