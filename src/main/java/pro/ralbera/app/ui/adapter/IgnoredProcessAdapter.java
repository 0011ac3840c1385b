/*
 * Lists ignored processes with a checkbox on each row, optionally preceded by a header row holding
 * a fixed message. When showHeader is set, position 0 is the header and every data row moves down
 * by one; toDataIndex, getItemCount, getItemId and getItemViewType all follow this shift. Checked
 * states live in the ProcessKiller, keyed by position and item id. They are read when a row is
 * bound and written whenever a checkbox changes.
 */
package pro.ralbera.app.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import pro.ralbera.app.R;
import pro.ralbera.app.listener.ProcessKiller;
import pro.ralbera.app.model.ProcessInfo;

public class IgnoredProcessAdapter extends BaseProcessAdapter {
    /**
     * Fixed at construction, so the row layout never changes between a header and no header.
     */
    private final boolean showHeader;
    /**
     * The shared store for checked states; each row reads it on bind and writes to it when its
     * checkbox changes.
     */
    private final ProcessKiller selection;

    public IgnoredProcessAdapter(OnItemClickListener listener, ProcessKiller selection, boolean header) {
        super(listener);

        this.selection = selection;
        this.showHeader = header;
    }

    @Override
    protected int toDataIndex(int position) {
        // With a header, row 1 maps to data index 0, and the header at row 0 maps to -1, which
        // getItem turns into null.
        return showHeader ? position - 1 : super.toDataIndex(position);
    }

    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        // The header is added only when there is at least one entry, so an empty list shows no
        // rows at all.
        if (showHeader && count > 0) {
            count++;
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        long key;
        if (showHeader && position == 0) {
            // The header row gets the fixed id -1; data rows use their item's hash code.
            key = -1;
        } else {
            final ProcessInfo item = getItem(position);
            key = (item != null) ? item.hashCode() : super.getItemId(position);
        }
        return key;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the header and 0 a process row; onCreateViewHolder switches on these same
        // values.
        return showHeader && position == 0 ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base class binds the icon and label first; this step only sets the checkbox.
        super.onBindViewHolder(holder, position);

        if (holder instanceof CheckViewHolder) {
            CheckViewHolder h = (CheckViewHolder) holder;
            ProcessInfo item = getItem(position);

            if (item == null) {
                h.checkbox.setChecked(false);
            } else {
                // The checkbox state is looked up in the selection by row position and stable id.
                h.checkbox.setChecked(selection.isChecked(position, getItemId(position)));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder;
        switch (type) {
            case 1:
                holder = new HeaderViewHolder(inflater.inflate(R.layout.item_ignored_header, parent, false));
                break;
            default:
                holder = new CheckViewHolder(inflater.inflate(R.layout.item_ignored_process, parent, false));
                break;
        }
        return holder;
    }

    private final class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView label;

        HeaderViewHolder(View view) {
            super(view);
            label = view.findViewById(R.id.text);
            // The text is set once, at creation, because the header never changes.
            label.setText(R.string.ignored_message);
        }
    }

    private final class CheckViewHolder extends BaseViewHolder implements CompoundButton.OnCheckedChangeListener {
        final CheckBox checkbox;

        CheckViewHolder(View view) {
            super(view);
            checkbox = view.findViewById(R.id.checkbox);
            checkbox.setOnCheckedChangeListener(this);
        }

        @Override
        public void onClick(View v) {
            // Tapping the row toggles the checkbox instead of calling the item click listener; the
            // toggle then fires onCheckedChanged.
            checkbox.toggle();
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Each change is written back with the holder's current position and id, including a
            // change made by setChecked while the row is being bound.
            selection.setChecked(getAdapterPosition(), getItemId(), isChecked);
        }
    }
}
