/*
 * Generic contract for reading and setting a selection flag per object.
 */
package pro.ralbera.app.listener;

public interface Filter<T> {

    boolean isSelected(T object);

    void setSelected(T object, boolean selected);
}
