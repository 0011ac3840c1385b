/*
 * A FloatingActionButton behaviour for a CoordinatorLayout that hides the button while content
 * scrolls toward its end and shows it again on a scroll back. onStartNestedScroll accepts only
 * vertical nested scrolls, so onNestedScroll is reached only for those. Both overrides delegate to
 * public methods that hold the logic.
 */
package pro.ralbera.app.ui.view;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public class FABScrollBehavior extends FloatingActionButton.Behavior {
    public FABScrollBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void handleNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // A positive dyConsumed means the content moved toward its end. The visibility checks keep
        // hide and show from being called again while the button is already in that state.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            child.hide();
        }

        else if (dyConsumed < 0 && child.getVisibility() == View.GONE) {
            // Reappears only from GONE, the state this branch tests for.
            child.show();
        }
    }

    public boolean acceptsNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // An exact comparison, so a scroll reporting both vertical and horizontal axes together is
        // not accepted.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        handleNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        return acceptsNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }
}
