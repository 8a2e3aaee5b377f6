package app.core;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.applovin.sdk.R;
import com.bribero.ezbuzzer.PlayerListAdapter;

import java.util.WeakHashMap;

import views.ViewAnimation;
import views.ViewSupport;

/**
 * Item touch callback for the player list RecyclerView.
 *
 * <p>Its {@link #a(RecyclerView.b0_2)} resets the dragged item's translation
 * and elevation to their pre-drag state.
 */
public final class ListSwipeCallback extends androidx.recyclerview.widget.n_2.d_2 {

    /**
     * The adapter is stored as a DialogClickListener, so PlayerListAdapter must implement that
     * interface.
     */
    public final DialogClickListener owner;

    public ListSwipeCallback(PlayerListAdapter adapter) {
        this.owner = adapter;
    }

    /**
     * Resets a view holder after it has been dragged or swiped. Restores
     * the item view's elevation from its R.id.item_touch_helper_previous_elevation
     * tag and clears its translation.
     */
    @Override
    public void a(RecyclerView.b0_2 viewHolder) {
        final View view = viewHolder.a;
        final Object stored_elevation = view.getTag(R.id.item_touch_helper_previous_elevation);
        // instanceof also rejects a missing tag, so an item that was never dragged keeps its
        // elevation.
        if (stored_elevation instanceof Float) {
            float elevation = (Float) stored_elevation;
            WeakHashMap<View, ViewAnimation> animations = ViewSupport.animations;
            ViewSupport.Elevation.set(view, elevation);
        }
        // The tag is cleared so a later reset without a new drag does not reapply an old
        // elevation.
        view.setTag(R.id.item_touch_helper_previous_elevation, null);
        // Translation is zeroed so the recycled view does not keep its drag offset.
        view.setTranslationX(0.0f);
        view.setTranslationY(0.0f);
        ((SwipeableViewHolder) viewHolder).onItemClear();
    }
}
