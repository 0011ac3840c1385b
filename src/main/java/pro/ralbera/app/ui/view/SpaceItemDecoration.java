/*
 * Adds spacing around RecyclerView items through item offsets, for linear and grid layouts.
 * getItemOffsets works out the item's span index, span size, group (row or column) index and
 * whether it lies in the last group. It passes these to applyGridSpacing, which splits the
 * cross-axis spacing between spans, and to applyEdgeSpacing, which spaces groups along the scroll
 * axis. In a vertical list the second spacing value goes across rows and the first goes between
 * them; in a horizontal list the two swap. The include flags decide whether outer edges also get
 * spacing.
 */
package pro.ralbera.app.ui.view;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int firstSpacing, secondSpacing, firstSpacingEnd, secondSpacingEnd;
    private boolean includeFirstEdge, includeSecondEdge;

    public SpaceItemDecoration(int allSpacing) {
        this(allSpacing, allSpacing);
    }

    /**
     * verticalSpacing becomes the second value, which a vertical list uses for left and right
     * offsets.
     */
    public SpaceItemDecoration(int spacing, int verticalSpacing) {
        firstSpacing = spacing;
        firstSpacingEnd = spacing;
        secondSpacing = verticalSpacing;
        secondSpacingEnd = verticalSpacing;
    }

    private int getOrientation(RecyclerView recyclerView) {
        if (!(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            throw new IllegalStateException("SpaceItemDecoration can only be used with a LinearLayoutManager or its descendants.");
        }

        return ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation();
    }

    /**
     * Each span's share of the spacing adds up so every gap equals start. Example without edges,
     * start 30 and 3 spans of size 1: index 0 gets left 0 and right 20, index 1 left 10 and right
     * 10, index 2 left 20 and right 0. With edges, the same indexes get left 30 and right 10, left
     * 20 and right 20, and left 10 and right 30.
     */
    private void applyGridSpacing(Rect outRect, int start, int end, boolean includeEdge, boolean verticalGrid, int spanCount, int spansSpanned, int spanIndex) {
        int spacingStart = spanIndex * start / spanCount;
        int spacingEnd = spansSpanned * start / spanCount;

        if (includeEdge) {
            outRect.left = verticalGrid ? start - spacingStart : outRect.left;
            outRect.right = verticalGrid ? spacingStart + spacingEnd : outRect.right;
            outRect.top = !verticalGrid ? start - spacingStart : outRect.top;
            outRect.bottom = !verticalGrid ? spacingStart + spacingEnd : outRect.bottom;
        } else {
            outRect.left = verticalGrid ? spacingStart : outRect.left;
            outRect.right = verticalGrid ? start - (spacingStart + spacingEnd) : outRect.right;
            outRect.top = !verticalGrid ? spacingStart : outRect.top;
            outRect.bottom = !verticalGrid ? start - (spacingStart + spacingEnd) : outRect.bottom;
        }
    }

    /**
     * Groups after the first get half the spacing on their leading side, and groups before the
     * last get half on their trailing side. Example: start 30 gives 15 + 15 between groups;
     * integer division makes start 31 give 30 as well.
     */
    private void applyEdgeSpacing(Rect outRect, int start, int end, boolean includeEdge, boolean verticalGrid, int groupIndex, boolean isLastInGroup) {
        int firstSide = start / 2;
        int secondSide = firstSide;

        // Only with the edge flag do the first and last groups get the end spacing on their outer
        // side.
        if (includeEdge) {
            outRect.top = verticalGrid && groupIndex == 0 ? end : outRect.top;
            outRect.bottom = verticalGrid && isLastInGroup ? end : outRect.bottom;
            outRect.left = !verticalGrid && groupIndex == 0 ? end : outRect.left;
            outRect.right = verticalGrid || !isLastInGroup ? outRect.right : end;
        }

        outRect.top = verticalGrid && groupIndex > 0 ? firstSide : outRect.top;
        outRect.bottom = verticalGrid && !isLastInGroup ? secondSide : outRect.bottom;
        outRect.left = !verticalGrid && groupIndex > 0 ? firstSide : outRect.left;
        outRect.right = verticalGrid || isLastInGroup ? outRect.right : secondSide;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With both spacings at zero, outRect is left untouched.
        if (firstSpacing > 0 || secondSpacing > 0) {
            int adapterPosition = parent.getChildAdapterPosition(view);
            if (adapterPosition == RecyclerView.NO_POSITION) {
                adapterPosition = parent.getChildLayoutPosition(view);
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    // Zero offsets are used when neither an adapter nor a layout position is
                    // known.
                    outRect.set(0, 0, 0, 0);
                    return; // Cannot compute correct offsets for this item
                }
            }

            int spanCount = 1;
            int spansSpanned = 1;
            // For non-grid layouts the span count stays 1, so every item is index 0 spanning one
            // cell, and each item is a group of its own.
            int spanIndex = adapterPosition % spanCount;
            int groupIndex = adapterPosition;
            int itemCount = state.getItemCount();
            boolean isLastInGroup = groupIndex == itemCount - 1;

            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                GridLayoutManager gridManager = (GridLayoutManager) layoutManager;
                GridLayoutManager.SpanSizeLookup spans = gridManager.getSpanSizeLookup();

                if (spans != null) {
                    spanCount = gridManager.getSpanCount();
                    spansSpanned = spans.getSpanSize(adapterPosition);
                    spanIndex = spans.getSpanIndex(adapterPosition, spanCount);
                    groupIndex = spans.getSpanGroupIndex(adapterPosition, spanCount);
                    // An item is in the last group when it lies within the last spanCount
                    // positions and shares the final item's group. Example: 7 items, 3 spans of
                    // size 1, groups 0,0,0,1,1,1,2; position 5 is within range but in group 1, so
                    // it is not last.
                    isLastInGroup = itemCount - 1 - adapterPosition < spanCount && groupIndex == spans.getSpanGroupIndex(itemCount - 1, spanCount);
                }
            }

            // The orientation check also throws for layout managers that are not
            // LinearLayoutManager.
            if (getOrientation(parent) == RecyclerView.VERTICAL) {
                applyGridSpacing(outRect, secondSpacing, secondSpacingEnd, includeSecondEdge, true, spanCount, spansSpanned, spanIndex);
                applyEdgeSpacing(outRect, firstSpacing, firstSpacingEnd, includeFirstEdge, true, groupIndex, isLastInGroup);
            } else {
                applyGridSpacing(outRect, firstSpacing, firstSpacingEnd, includeFirstEdge, false, spanCount, spansSpanned, spanIndex);
                applyEdgeSpacing(outRect, secondSpacing, secondSpacingEnd, includeSecondEdge, false, groupIndex, isLastInGroup);
            }
        }
    }
}
