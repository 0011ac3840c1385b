package pro.ralbera.app.model;

import android.support.annotation.NonNull;

/**
 * One installed app or running process. Identity is the package name: natural order, equals and
 * hashCode all use it, so sorted lists can be searched by package name and a row keeps its id.
 */
public class ProcessInfo implements Comparable<ProcessInfo> {
    public String packageName;
    public String processName;
    public CharSequence label;
    public int labelRes;
    /**
     * Icon resource id inside the app's own package.
     */
    public Integer icon;
    public int uid;
    public int pid;
    /**
     * Proportional set size in KB, summed over the app's processes.
     */
    public long pss;
    public boolean system;
    public boolean running;
    public boolean selected;
    public boolean ignored;

    private static int compare(CharSequence a, CharSequence b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public int compareTo(@NonNull ProcessInfo another) {
        return compare(packageName, another.packageName);
    }

    /**
     * Order of the on-screen lists: by label, then by package name.
     */
    public int compareWith(ProcessInfo another) {
        final int result = compare(label, another.label);
        return result != 0 ? result : compareTo(another);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProcessInfo && compareTo((ProcessInfo) o) == 0;
    }

    @Override
    public int hashCode() {
        return packageName != null ? packageName.hashCode() : 0;
    }
}
