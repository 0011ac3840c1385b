/*
 * Item offsets reserve space for the divider on one side of each item, and onDraw paints into that
 * space. onDraw fixes the divider's cross-axis extent from the parent's padding, then walks the
 * attached children and calls drawDividerAbove or drawDividerBelow. Those methods compute the
 * along-axis bounds from each child's decorated edge. With reverseOrder set, each item's divider
 * goes on its leading side instead of its trailing side. The one Drawable is shared by every draw
 * call, and its bounds and alpha are reset each time.
 */
package pro.ralbera.app.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import pro.ralbera.app.R;

/**
 * A {@link RecyclerView.ItemDecoration} that draws the theme's list divider between items of a
 * {@link LinearLayoutManager}, with these extras:
 * <p>
 * - Header and footer dividers and the draw order are controlled with boolean parameters.
 * - Dividers will not be drawn above or below {@link android.support.v7.widget.GridLayoutManager}
 * items that do not start a row.
 * - Dividers will not be drawn if the corresponding {@link View} is tagged with the respective
 * tag: {@code R.id.no_dividers}.
 * - If the corresponding {@link View} is tagged with any of the respective tags below, it can have
 * a single divider drawn around it:
 * {@code R.id.no_top_divider} - no divider above the view (though there might be one
 * below).
 * {@code R.id.no_bottom_divider} - no divider below the view (though there might be
 * one above).
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {
    private final boolean drawFooterDivider;
    private final boolean drawHeaderDivider;
    private final boolean reverseOrder;
    /**
     * Null when the theme has no listDivider; then no space is reserved and nothing is drawn.
     */
    private final Drawable divider;

    public ListDividerDecoration(Context context) {
        // Defaults: not reversed, no header divider, footer divider drawn.
        this(context, false, false, true);
    }

    public ListDividerDecoration(Context context, boolean reversedOrder, boolean drawHeaderDivider, boolean drawFooterDivider) {
        // Reads the platform listDivider attribute from the context's theme; the TypedArray is
        // recycled once the drawable is taken.
        final TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        reverseOrder = reversedOrder;
        this.drawHeaderDivider = drawHeaderDivider;
        this.drawFooterDivider = drawFooterDivider;
        a.recycle();
    }

    /**
     * Throws for any layout manager that is not a LinearLayoutManager; GridLayoutManager passes
     * because it extends it.
     */
    private int getOrientation(RecyclerView parent) {
        if (!(parent.getLayoutManager() instanceof LinearLayoutManager)) {
            throw new IllegalStateException(
                    "DividerItemDecoration can only be used with a LinearLayoutManager.");
        }

        return ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();
    }

    /**
     * The cross-axis pair of start/top/end/bottom comes from onDraw; the along-axis pair is
     * overwritten here from the child's leading edge.
     */
    private void drawDividerAbove(RecyclerView parent, int index, int orientation, int start, int top, int end, int bottom, Canvas c, Drawable divider, int dividerSize) {
        final View child = parent.getChildAt(index);
        if (child != null &&
                child.getTag(R.id.no_dividers) == null &&
                child.getTag(R.id.no_top_divider) == null)
        {
            final RecyclerView.LayoutManager manager = parent.getLayoutManager();

            if (manager instanceof GridLayoutManager) {
                GridLayoutManager gridManager = (GridLayoutManager) manager;

                // In a grid, an item narrower than the span count that does not start its row is
                // skipped, so one divider covers the row. Example: span count 3, an item of size 1
                // at span index 2 draws nothing.
                GridLayoutManager.SpanSizeLookup spans = gridManager.getSpanSizeLookup();
                int adapterPosition = parent.getChildAdapterPosition(child);
                int spanCount = gridManager.getSpanCount();

                //Find out if the divider is necessary
                if (spans.getSpanSize(adapterPosition) < spanCount
                        && spans.getSpanIndex(adapterPosition, spanCount) != 0) {
                    return;
                }
            }

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            if (orientation == LinearLayoutManager.VERTICAL) {
                // The decorated top minus the margin is where the offset reserved by
                // getItemOffsets begins. Adding the translation makes the divider follow the child
                // during item animations. Example: decorated top 100, margin 0, translationY 8
                // gives top 108.
                top = manager.getDecoratedTop(child) - params.topMargin + (int) ViewCompat.getTranslationY(child);
                bottom = top + dividerSize;
            } else { //horizontal
                start = manager.getDecoratedLeft(child) - params.leftMargin + (int) ViewCompat.getTranslationX(child);
                end = start + dividerSize;
            }

            divider.setBounds(start, top, end, bottom);
            // The divider fades with its child, e.g. alpha 0.5 gives Math.round(127.5) = 128. It
            // is set before every draw because the drawable is shared.
            divider.setAlpha(Math.round(ViewCompat.getAlpha(child) * 255));
            divider.draw(c);
        }
    }

    private void drawDividerBelow(RecyclerView parent, int index, int orientation, int start, int top, int end, int bottom, Canvas c, Drawable divider, int dividerSize) {
        final View child = parent.getChildAt(index);
        if (child != null &&
                child.getTag(R.id.no_dividers) == null &&
                child.getTag(R.id.no_bottom_divider) == null)
        {
            final RecyclerView.LayoutManager manager = parent.getLayoutManager();

            // Below-dividers in a grid are drawn only from the item at span index 0, giving one
            // divider per row.
            if (manager instanceof GridLayoutManager) {
                GridLayoutManager gridManager = (GridLayoutManager) manager;

                //Find out if the divider is necessary
                if (gridManager.getSpanSizeLookup()
                        .getSpanIndex(parent.getChildAdapterPosition(child), gridManager.getSpanCount()) != 0) {
                    return;
                }
            }

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            if (orientation == LinearLayoutManager.VERTICAL) {
                // Mirrors drawDividerAbove: the divider ends at the decorated bottom plus margin
                // and translation, and extends dividerSize back toward the child.
                bottom = params.bottomMargin + manager.getDecoratedBottom(child) + (int) ViewCompat.getTranslationY(child);
                top = bottom - dividerSize;
            } else { // horizontal
                end = params.rightMargin + manager.getDecoratedRight(child) + (int) ViewCompat.getTranslationX(child);
                start = end - dividerSize;
            }

            divider.setBounds(start, top, end, bottom);
            divider.setAlpha(Math.round(ViewCompat.getAlpha(child) * 255));
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Only the no_dividers tag removes the reserved space; the no_top_divider and
        // no_bottom_divider tags affect drawing alone.
        if (divider == null || view.getTag(R.id.no_dividers) != null) {
            return;
        }

        int adapterPosition = parent.getChildAdapterPosition(view);
        // Falls back to the layout position when the adapter position is unknown; if both are
        // unknown, outRect stays as the superclass set it.
        if (adapterPosition == RecyclerView.NO_POSITION) {
            adapterPosition = parent.getChildLayoutPosition(view);
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return;
            }
        }

        final int itemCount = state.getItemCount();

        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            final int dividerHeight = divider.getIntrinsicHeight();
            if (reverseOrder) {
                // Reversed example with 5 items, no header and a footer: position 0 gets no top
                // offset, positions 1 to 4 get dividerHeight on top, and only position 4 also gets
                // it at the bottom.
                outRect.set(0, drawHeaderDivider || adapterPosition > 0 ?
                        dividerHeight : 0, 0, drawFooterDivider && adapterPosition == itemCount - 1 ?
                        dividerHeight : 0);
            } else {
                // Example with 5 items, no header and a footer: every item gets dividerHeight at
                // the bottom and none at the top. Without the footer, position 4 gets 0.
                outRect.set(0, drawHeaderDivider && adapterPosition == 0 ? dividerHeight : 0, 0, drawFooterDivider || adapterPosition < itemCount - 1 ? dividerHeight : 0);
            }
        } else {
            final int dividerWidth = divider.getIntrinsicWidth();
            if (reverseOrder) {
                outRect.set(drawHeaderDivider || adapterPosition > 0 ? dividerWidth : 0, 0, drawFooterDivider && adapterPosition == itemCount - 1 ? dividerWidth : 0, 0);
            } else {
                outRect.set(drawHeaderDivider && adapterPosition == 0 ? dividerWidth : 0, 0, drawFooterDivider || adapterPosition < itemCount - 1 ? dividerWidth : 0, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider != null) {
            int start = 0, top = 0, end = 0, bottom = 0;

            final int orientation = getOrientation(parent);
            final int childCount = parent.getChildCount();
            int size;

            // A vertical list spans its dividers across the parent's width inside its padding; a
            // horizontal list spans them across the height.
            if (orientation == LinearLayoutManager.VERTICAL) {
                size = divider.getIntrinsicHeight();
                start = parent.getPaddingLeft();
                end = parent.getWidth() - parent.getPaddingRight();
            } else {
                size = divider.getIntrinsicWidth();
                top = parent.getPaddingTop();
                bottom = parent.getHeight() - parent.getPaddingBottom();
            }

            if (reverseOrder) {
                // Without a header divider, the first attached child gets no leading divider.
                int startIndex = drawHeaderDivider ? 0 : 1;
                for (int i = startIndex; i < childCount; ++i) {
                    drawDividerAbove(parent, i, orientation, start, top, end, bottom, c, divider, size);
                }
                if (drawFooterDivider && childCount > 0) {
                    drawDividerBelow(parent, childCount - 1, orientation, start, top, end, bottom, c, divider, size);
                }
            } else {
                if (drawHeaderDivider && childCount > 0) {
                    drawDividerAbove(parent, 0, orientation, start, top, end, bottom, c, divider, size);
                }

                // Without a footer divider, the last attached child is left out; e.g. 4 children
                // give dividers below indices 0 to 2.
                for (int i = 0; i < childCount - (drawFooterDivider ? 0 : 1); ++i) {
                    drawDividerBelow(parent, i, orientation, start, top, end, bottom, c, divider, size);
                }
            }
        }
    }
}
