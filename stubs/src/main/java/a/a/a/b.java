/*
 * Stand-in for the adapter base of an outside expandable RecyclerView adapter library, known here
 * only by its shrunk name. It shows each group as a row followed, while the group is expanded, by
 * a row for each of its children.
 */
package a.a.a;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

public abstract class b extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int GROUP_TYPE = Integer.MIN_VALUE;
    private final List<? extends a.a.a.a.b<?>> groups;

    public b(List<? extends a.a.a.a.b<?>> groups) {
        this.groups = groups;
    }

    /**
     * The groups shown.
     */
    public List<? extends a.a.a.a.b<?>> a() {
        return groups;
    }

    /**
     * The view type of a child row.
     */
    public abstract int a(int groupPosition, int childPosition);

    public abstract c a(ViewGroup parent, int type);

    public abstract a_2 b(ViewGroup parent, int type);

    public abstract void a(c holder, int groupPosition, a.a.a.a.b group);

    public abstract void a(a_2 holder, int groupPosition, int childPosition, Object child);

    /**
     * Group and child index of an adapter position; child -1 for the group's own row.
     */
    private int[] locate(int position) {
        for (int g = 0; g < groups.size(); g++) {
            final a.a.a.a.b<?> group = groups.get(g);
            final int rows = 1 + (group.isExpanded() ? group.getItems().size() : 0);
            if (position < rows) {
                return new int[]{g, position - 1};
            }
            position -= rows;
        }
        throw new IndexOutOfBoundsException("No row at this position");
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (a.a.a.a.b<?> group : groups) {
            count += 1 + (group.isExpanded() ? group.getItems().size() : 0);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        final int[] at = locate(position);
        return at[1] < 0 ? GROUP_TYPE : a(at[0], at[1]);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return type == GROUP_TYPE ? a(parent, type) : b(parent, type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int[] at = locate(position);
        final a.a.a.a.b group = groups.get(at[0]);
        if (at[1] < 0) {
            final c groupHolder = (c) holder;
            groupHolder.group = group;
            groupHolder.adapter = this;
            groupHolder.a(group.isExpanded());
            a(groupHolder, at[0], group);
        } else {
            final a_2 childHolder = (a_2) holder;
            childHolder.child = group.getItems().get(at[1]);
            a(childHolder, at[0], at[1], childHolder.child);
        }
    }

    /**
     * Expands or collapses the group whose row is at the position; returns its new state.
     */
    boolean toggle(int position, a.a.a.a.b<?> group) {
        final boolean expanded = !group.isExpanded();
        group.setExpanded(expanded);
        final int children = group.getItems().size();
        if (expanded) {
            notifyItemRangeInserted(position + 1, children);
        } else {
            notifyItemRangeRemoved(position + 1, children);
        }
        return expanded;
    }
}
