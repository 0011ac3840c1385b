package pro.ralbera.app.listener;

public interface Filter<T> {

    boolean accept(T object);

    void setSelected(T object, boolean selected);
}
