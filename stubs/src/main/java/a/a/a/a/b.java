/*
 * Stand-in for the group type of an outside expandable RecyclerView adapter library, known here
 * only by its shrunk name: a group with children that can be expanded or collapsed.
 */
package a.a.a.a;

import java.util.List;

public interface b<C> {

    List<C> getItems();

    boolean isExpanded();

    void setExpanded(boolean expanded);
}
