/*
 * Shows running processes with their memory size, and dims and marks the ones flagged as ignored.
 * It adds pss and ignored to the base content check, so a change in either makes SortedList rebind
 * the row. The size text and the mark are added on top of the base icon and label binding.
 */
package pro.ralbera.app.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import pro.ralbera.app.R;
import pro.ralbera.app.model.ProcessInfo;

public class ProcessAdapter extends BaseProcessAdapter {

    public ProcessAdapter(OnItemClickListener listener) {
        super(listener);
    }

    @Override
    protected boolean areContentsEqual(ProcessInfo oldItem, ProcessInfo newItem) {
        // The cheap numeric fields are compared first, then the base check on pid, uid, label and
        // icon.
        return (oldItem.pss == newItem.pss)
                && (oldItem.ignored == newItem.ignored)
                && super.areContentsEqual(oldItem, newItem);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base binds the icon and label before the size and mark are set here.
        super.onBindViewHolder(holder, position);

        if (holder instanceof ProcessViewHolder) {
            ProcessViewHolder h = (ProcessViewHolder) holder;
            ProcessInfo item = getItem(position);

            if (item == null) {
                // A row with no item clears its size and hides the mark, so a recycled view does
                // not keep stale values.
                h.size.setText(null);
                h.mark.setVisibility(View.GONE);
            } else {
                Context context = holder.itemView.getContext();
                String size = null;
                try {
                    // pss is a long, so the multiplication does not
                    // overflow int: 2,000,000 KB becomes 2,048,000,000 bytes.
                    size = Formatter.formatFileSize(context, item.pss * 1024L);
                } catch (Exception e) {
                    // If formatting throws, pss divided by 1024 is shown as a plain number
                    // instead.
                    size = String.valueOf(item.pss / 1024L);
                }
                h.size.setText(size);
                h.mark.setVisibility(item.ignored ? View.VISIBLE : View.GONE);

                    // Ignored rows are drawn at 40% opacity and others are reset to full opacity,
                    // because a recycled holder may still carry the previous alpha.
                    h.icon.setAlpha(item.ignored ? 0.4f : 1);
                    h.size.setAlpha(item.ignored ? 0.4f : 1);
                    h.text.setAlpha(item.ignored ? 0.4f : 1);

            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ProcessViewHolder(inflater.inflate(R.layout.item_process, parent, false));
    }

    private final class ProcessViewHolder extends BaseViewHolder {
        final ImageView mark;
        final TextView size;

        ProcessViewHolder(View view) {
            super(view);
            mark = view.findViewById(R.id.mark);
            // The size goes in the text2 view, while the label stays in the base holder's text
            // view.
            size = view.findViewById(R.id.text2);
        }
    }
}
