package swipe;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

import accessibility.ViewCommand;

import viewutil.ViewHelper;

/**
 * Lets a swipe-dismissable view be dismissed without a gesture by moving it one full width aside
 * and hiding it.
 */
public final class SwipeDismissFilter implements ViewCommand {

    public final SwipeDismissBehavior behavior;

    public SwipeDismissFilter(SwipeDismissBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public final boolean onSwipeDismiss(View child) {
        boolean canSwipeDismiss = this.behavior.s(child);
        if (canSwipeDismiss) {
            boolean isRtl = ViewHelper.LayoutApi.getLayoutDirection(child) == 1;
            int direction = this.behavior.c;
            // Direction 0 in right-to-left layout, or 1 in left-to-right layout, moves the view
            // left. Any other direction moves it right.
            boolean isDismissLeft = (direction == 0 && isRtl) || (direction == 1 && !isRtl);
            int distance = child.getWidth();
            if (isDismissLeft) {
                distance = -distance;
            }
            child.offsetLeftAndRight(distance);
            child.setAlpha(0.0f);
            return true;
        }
        return false;
    }
}
