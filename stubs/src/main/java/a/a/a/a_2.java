/*
 * Stand-in for the child row holder of an outside expandable RecyclerView adapter library, known
 * here only by its shrunk name.
 */
package a.a.a;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class a_2<C> extends RecyclerView.ViewHolder {
    C child;

    public a_2(View itemView) {
        super(itemView);
    }

    /**
     * The bound child.
     */
    public C a() {
        return child;
    }

    /**
     * The adapter position, -1 when there is none.
     */
    public int b() {
        return getAdapterPosition();
    }
}
