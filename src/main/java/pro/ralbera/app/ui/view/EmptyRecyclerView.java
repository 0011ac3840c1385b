/*
 * A RecyclerView that takes turns with a separate empty view: when the adapter has no items, the
 * empty view is shown and the list is hidden, and otherwise the reverse. An observer registered on
 * the current adapter runs this check on change, insert and remove notifications. setAdapter and
 * setEmptyView also run it directly. A separate setter replaces only the top padding.
 */
package pro.ralbera.app.ui.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class EmptyRecyclerView extends RecyclerView {

    private int contentTopClearance = 0;
    private View emptyView;
    /**
     * Only the notifications that can change the item count are handled; range changes and moves
     * keep the count the same.
     */
    private final AdapterDataObserver adapterObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyState();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void updateEmptyState() {
        // Nothing changes until both an empty view and an adapter are set, so a null adapter
        // leaves both visibilities as they are.
        if (emptyView != null && getAdapter() != null) {
            final boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            setVisibility(emptyViewVisible ? GONE : VISIBLE);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The old adapter is unregistered first so its later notifications no longer toggle this
        // view.
        final Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(adapterObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterObserver);
        }

        updateEmptyState();
    }

    public void setContentTopClearance(int clearance) {
        // Skips setPadding when the value is unchanged; left, right and bottom padding are kept.
        if (contentTopClearance != clearance) {
            contentTopClearance = clearance;
            setPadding(getPaddingLeft(),
                    contentTopClearance,
                    getPaddingRight(),
                    getPaddingBottom());
        }
    }

    public void setEmptyView(View view) {
        if (emptyView != view) {
            if (emptyView != null) {
                // A replaced empty view is hidden so it does not stay on screen alongside the new
                // one.
                emptyView.setVisibility(GONE);
            }
            emptyView = view;
            updateEmptyState();
        }
    }
}
