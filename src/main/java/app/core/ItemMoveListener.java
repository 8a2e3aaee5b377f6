package app.core;

/**
 * The list adapter as ListSwipeCallback sees it: a dragged row is moved through here.
 */
public interface ItemMoveListener {
    /**
     * Moves the entry at fromPosition to toPosition; false when the move is refused.
     */
    boolean onItemMove(int fromPosition, int toPosition);
}
