package app.core;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.R;
import androidx.recyclerview.widget.ItemTouchHelper;
import com.bribero.ezbuzzer.PlayerListAdapter;

/**
 * Item touch callback for the player list RecyclerView.
 *
 * <p>Its {@link #clearView(RecyclerView, RecyclerView.ViewHolder)} resets the dragged item's translation
 * and elevation to their pre-drag state.
 */
public final class ListSwipeCallback extends ItemTouchHelper.Callback {

    /**
     * The adapter is stored as an ItemMoveListener, so PlayerListAdapter must implement that
     * interface.
     */
    public final ItemMoveListener owner;

    public ListSwipeCallback(PlayerListAdapter adapter) {
        this.owner = adapter;
    }

    /**
     * Resets a view holder after it has been dragged or swiped. Restores
     * the item view's elevation from its R.id.item_touch_helper_previous_elevation
     * tag and clears its translation.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final View view = viewHolder.itemView;
        final Object storedElevation = view.getTag(R.id.item_touch_helper_previous_elevation);
        // instanceof also rejects a missing tag, so an item that was never dragged keeps its
        // elevation.
        if (storedElevation instanceof Float) {
            float elevation = (Float) storedElevation;
            ViewCompat.setElevation(view, elevation);
        }
        // The tag is cleared so a later reset without a new drag does not reapply an old
        // elevation.
        view.setTag(R.id.item_touch_helper_previous_elevation, null);
        // Translation is zeroed so the recycled view does not keep its drag offset.
        view.setTranslationX(0.0f);
        view.setTranslationY(0.0f);
        ((SwipeableViewHolder) viewHolder).onItemClear();
    }

    /**
     * Rows can be dragged up and down while the list is in edit mode; the add-team row never
     * moves and no row is swiped.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        PlayerListAdapter adapter = (PlayerListAdapter) owner;
        if (!adapter.gameState.editMode || viewHolder instanceof PlayerListAdapter.AddTeamViewHolder) return 0;
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return owner.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    /**
     * getMovementFlags gives no swipe direction, so this is not reached.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
