package pro.ralbera.app.model;

import java.util.List;

/**
 * A cache folder that holds other cache folders. A clearable group has its items cleared one by
 * one; a group that is not clearable (the system caches) is cleared as a whole.
 */
public class CacheGroup extends CacheInfo implements a.a.a.a.b<CacheInfo> {
    private final List<CacheInfo> items;
    private final boolean clearable;
    private boolean expanded;

    public CacheGroup(String path, List<CacheInfo> items) {
        this(path, items, true);
    }

    public CacheGroup(String path, List<CacheInfo> items, boolean clearable) {
        super(path);
        this.items = items;
        this.clearable = clearable;
        for (CacheInfo item : items) {
            size += item.size;
        }
    }

    @Override
    public List<CacheInfo> getItems() {
        return items;
    }

    public boolean isClearable() {
        return clearable;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
