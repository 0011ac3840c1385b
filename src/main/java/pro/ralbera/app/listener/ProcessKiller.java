/*
 * Contract for reading and setting a checked flag by list position and id.
 */
package pro.ralbera.app.listener;

public interface ProcessKiller {

    boolean isChecked(int position, long id);

    void setChecked(int position, long id, boolean checked);
}
