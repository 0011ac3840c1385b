/*
 * Stand-in for the group row holder of an outside expandable RecyclerView adapter library, known
 * here only by its shrunk name. A tap on the row expands or collapses its group.
 */
package a.a.a;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class c<G extends a.a.a.a.b<C>, C> extends RecyclerView.ViewHolder implements View.OnClickListener {
    G group;
    b adapter;
    private boolean expanded;

    public c(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    /**
     * The bound group.
     */
    public G a() {
        return group;
    }

    /**
     * The adapter position, -1 when there is none.
     */
    public int b() {
        return getAdapterPosition();
    }

    /**
     * Whether the group is expanded.
     */
    public boolean d() {
        return expanded;
    }

    /**
     * Called with the group's state when the row is bound.
     */
    public void a(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Called with the group's new state after a tap toggled it.
     */
    public void b(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public void onClick(View v) {
        if (adapter != null && group != null && b() != RecyclerView.NO_POSITION) {
            b(adapter.toggle(b(), group));
        }
    }
}
