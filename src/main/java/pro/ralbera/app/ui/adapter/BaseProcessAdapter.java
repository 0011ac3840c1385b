/*
 * Keeps process entries in a SortedList, ordered by ProcessInfo.compareWith and matched by equals,
 * and shows each one as a row with an icon and a label. Subclasses supply the view holders, may
 * shift positions through toDataIndex to make room for a header, and may compare more fields by
 * overriding areContentsEqual. The SortedList callback routes its content checks back to this
 * adapter and turns inserts, removals and moves into notify calls on it. Callers add, update or
 * replace entries in bulk, and a row click passes the holder and its item to the
 * OnItemClickListener.
 */
package pro.ralbera.app.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pro.ralbera.app.R;
import pro.ralbera.app.model.ProcessInfo;
import pro.ralbera.app.image.IconLoader;

public abstract class BaseProcessAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The rows' data in sorted order; each change made through it is forwarded to this adapter by
     * the SortedListAdapterCallback.
     */
    protected final SortedList<ProcessInfo> items;
    protected final OnItemClickListener listener;
    /**
     * Created on the first bind that needs it and reused for every later row.
     */
    private IconLoader iconLoader;

    BaseProcessAdapter(OnItemClickListener listener) {
        super();

        // Passing this adapter to SortedListAdapterCallback makes every structural change in items
        // show up in the RecyclerView.
        items = new SortedList<>(ProcessInfo.class, new ItemCallback(this) {
            public boolean areContentsEqual(ProcessInfo oldItem, ProcessInfo newItem) {
                return BaseProcessAdapter.this.areContentsEqual(oldItem, newItem);
            }

            @Override
            public boolean areContentsTheSame(Object oldItem, Object newItem) {
                // SortedList calls this to decide whether an updated entry needs a rebind; it
                // defers to the overridable areContentsEqual so subclasses can compare more
                // fields.
                return areContentsEqual((ProcessInfo) oldItem, (ProcessInfo) newItem);
            }
        });
        this.listener = listener;

        // Stable ids come from item hash codes in getItemId, which lets RecyclerView keep each
        // row's holder when entries are reordered.
        setHasStableIds(true);
    }

    private IconLoader getIconLoader(Context context) {
        if (iconLoader == null) {
            iconLoader = new IconLoader(context);
            // The cache is set up once, right after creation, before any loadImage call.
            iconLoader.initCache(context);
        }
        return iconLoader;
    }

    /**
     * Returns a new list in sorted order, so changing it does not touch the adapter.
     */
    public List<ProcessInfo> getItems() {
        List<ProcessInfo> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            list.add(items.get(i));
        }
        return list;
    }

    public ProcessInfo getItem(int position) {
        // Translating the position first lets a subclass reserve leading rows; any index outside
        // the data, such as -1 for a header, yields null.
        int index = toDataIndex(position);
        if (index >= 0 && index < items.size()) return items.get(index);
        return null;
    }

    public void addItems(@NonNull List<ProcessInfo> list) {
        // Empty input is ignored, so no change events are sent.
        if (list.isEmpty()) return;

        // addAll sorts the new entries in; an entry that equals one already present replaces it
        // rather than appearing twice.
        items.addAll(list);
    }

    protected boolean areContentsEqual(ProcessInfo oldItem, ProcessInfo newItem) {
        // Label and icon are compared null-safely, so two nulls count as equal.
        return oldItem.pid == newItem.pid
                && oldItem.uid == newItem.uid
                && (oldItem.label == null ? newItem.label == null : oldItem.label.equals(newItem.label))
                && (oldItem.icon == null ? newItem.icon == null : oldItem.icon.equals(newItem.icon));
    }

    protected int toDataIndex(int position) {
        // The identity mapping; a subclass that shows a header row returns position minus one.
        return position;
    }

    public void updateItems(@NonNull List<ProcessInfo> list) {
        // Only entries already present are refreshed; entries not in the adapter are skipped, not
        // added.
        if (list.isEmpty()) return;

        // Batching merges the per-entry change events into as few notify calls as possible, and
        // the finally block closes the batch even if an update throws.
        items.beginBatchedUpdates();
        try {
            for (ProcessInfo item : list) {
                // indexOf searches by compare and then matches with equals, so an entry whose sort
                // key has changed may not be found, and it is then skipped.
                int index = items.indexOf(item);
                if (index != SortedList.INVALID_POSITION) {
                    items.updateItemAt(index, item);
                }
            }
        } finally {
            items.endBatchedUpdates();
        }
    }

    public void replaceItems(@Nullable List<ProcessInfo> list) {
        // A null or empty list clears every row.
        if (list == null || list.isEmpty()) {
            items.clear();
        } else {
            // Orphans are current entries missing from the new list; List.contains finds them
            // through ProcessInfo.equals.
            List<ProcessInfo> orphans = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                ProcessInfo process = items.get(i);
                if (!list.contains(process)) {
                    orphans.add(process);
                }
            }

            // Removals and additions run in one batch so RecyclerView gets them together; entries
            // kept from the old list are matched by addAll and updated in place, not removed and
            // added again.
            items.beginBatchedUpdates();
            try {
                if (!orphans.isEmpty()) {
                    for (ProcessInfo process : orphans) {
                        items.remove(process);
                    }
                }
                items.addAll(list);
            } finally {
                items.endBatchedUpdates();
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        final ProcessInfo item = getItem(position);
        // Without an item, the id falls back to RecyclerView's default, NO_ID.
        return (item != null) ? item.hashCode() : super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only BaseViewHolder rows have an icon and text; other holder types, such as headers, are
        // left to the subclass.
        if (holder instanceof BaseViewHolder) {
            BaseViewHolder h = (BaseViewHolder) holder;
            ProcessInfo item = getItem(position);

            // A missing item clears the row so a recycled holder does not keep showing the
            // previous entry.
            if (item == null) {
                h.icon.setImageDrawable(null);
                h.text.setText(null);
            } else {
                Context context = holder.itemView.getContext();
                if (item.icon != null) {
                    // A known icon resource is drawn directly from the package's resources;
                    // otherwise the IconLoader fetches the icon by package name.
                    h.icon.setImageDrawable(context.getPackageManager().getDrawable(item.packageName, item.icon, null));
                } else {
                    getIconLoader(context).loadImage(item.packageName, h.icon);
                }
                // The package name stands in when there is no label.
                h.text.setText((item.label != null) ? item.label : item.packageName);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView.ViewHolder holder, ProcessInfo item);
    }

    /**
     * Bridges SortedList's Object-typed callbacks to ProcessInfo-typed methods that subclasses can
     * override.
     */
    protected abstract static class ItemCallback extends SortedListAdapterCallback {
        ItemCallback(RecyclerView.Adapter adapter) {
            super(adapter);
        }

        @Override
        public boolean areItemsTheSame(Object item1, Object item2) {
            return isSameItem((ProcessInfo) item1, (ProcessInfo) item2);
        }

        public int compareItems(ProcessInfo item1, ProcessInfo item2) {
            return item1.compareWith(item2);
        }

        public boolean isSameItem(ProcessInfo item1, ProcessInfo item2) {
            return item1.equals(item2);
        }

        @Override
        public int compare(Object item1, Object item2) {
            return compareItems((ProcessInfo) item1, (ProcessInfo) item2);
        }
    }

    public class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView icon;
        final TextView text;

        BaseViewHolder(View itemView) {
            super(itemView);
            // The whole row is clickable; subclasses can override onClick to change what a tap
            // does.
            itemView.setOnClickListener(this);

            this.icon = itemView.findViewById(R.id.icon);
            this.text = itemView.findViewById(R.id.text);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is NO_POSITION (-1) while a layout is pending; toDataIndex then
            // gives -1 or -2, getItem returns null, and the click is dropped.
            ProcessInfo item = getItem(getAdapterPosition());
            if (item != null && listener != null) {
                listener.onItemClick(this, item);
            }
        }
    }
}
