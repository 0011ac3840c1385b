/*
 * Stand-in for one entry of an outside running-process list library, known here only by its
 * shrunk name: a running process read from /proc.
 */
package a.b.a.a.a;

public class a_2 {
    private final String name;
    /**
     * The process's uid.
     */
    public final int b;
    /**
     * The process id.
     */
    public final int d;

    public a_2(String name, int uid, int pid) {
        this.name = name;
        this.b = uid;
        this.d = pid;
    }

    /**
     * The package name: the process name less any ":suffix".
     */
    public String a() {
        final int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(0, colon) : name;
    }
}
