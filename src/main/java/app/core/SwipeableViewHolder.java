/*
 * Each onItemSelected call on a row is later followed by onItemClear for that same row.
 */
package app.core;

/**
 * A list row that is told when a drag or swipe on it starts and ends.
 */
public interface SwipeableViewHolder {
    void onItemSelected();

    void onItemClear();
}
