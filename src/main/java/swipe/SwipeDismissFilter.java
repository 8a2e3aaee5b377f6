/*
 * Accessibility action that dismisses a view the way a swipe would. When the behavior allows it,
 * the view is moved one full width sideways and made transparent, and the action reports success.
 * Otherwise it returns false and leaves the view as it is.
 */
package swipe;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.google.android.material.behavior.SwipeDismissBehavior;

public final class SwipeDismissFilter implements AccessibilityViewCommand {

    public final SwipeDismissBehavior behavior;

    public SwipeDismissFilter(SwipeDismissBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public final boolean perform(View child, CommandArguments arguments) {
        if (this.behavior.canSwipeDismissView(child)) {
            boolean isRtl = ViewCompat.getLayoutDirection(child) == ViewCompat.LAYOUT_DIRECTION_RTL;
            int direction = this.behavior.swipeDirection;
            // Start to end in a right-to-left layout, or end to start in a left-to-right layout,
            // moves the view left. Any other direction moves it right.
            boolean isDismissLeft = (direction == SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END && isRtl)
                    || (direction == SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START && !isRtl);
            // For a 300-pixel-wide view with end-to-start in a left-to-right layout, the offset is
            // -300. The same direction in a right-to-left layout gives +300.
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
