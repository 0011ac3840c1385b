package pro.ralbera.app.model;

import android.support.annotation.NonNull;

/**
 * One cache folder of an app. Identity is the path, so a selection kept by hashCode survives a
 * rescan; the natural order puts the largest size first.
 */
public class CacheInfo implements Comparable<CacheInfo> {
    public final String path;
    public String packageName;
    public CharSequence label;
    /**
     * Size in bytes.
     */
    public long size;

    public CacheInfo(String path) {
        this.path = path;
    }

    @Override
    public int compareTo(@NonNull CacheInfo another) {
        return Long.compare(another.size, size);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CacheInfo && String.valueOf(path).equals(((CacheInfo) o).path);
    }

    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }
}
