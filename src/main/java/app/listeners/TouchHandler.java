/*
 * Touch listener for a player row. On press it starts a drag of the row while the adapter is in
 * edit mode, and on release it clears the pressed state.
 */
package app.listeners;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.bribero.ezbuzzer.PlayerListAdapter.PlayerViewHolder;

public final class TouchHandler implements View.OnTouchListener {
    public final PlayerViewHolder owner;
    public final View view;

    public TouchHandler(PlayerViewHolder owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public final boolean onTouch(View draggedView, MotionEvent event) {
        PlayerViewHolder holder = this.owner;
        int action = event.getAction();
        // DOWN and UP are consumed whether or not edit mode is on. Every other action, such as
        // MOVE or CANCEL, returns false.
        boolean handled = true;
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP) {
                handled = false;
            } else {
                this.view.setPressed(false);
            }
        } else if (holder.adapter.gameState.editMode) {
            holder.rowView.setPressed(true);
            androidx.recyclerview.widget.ItemTouchHelper itemTouchHelper = holder.adapter.itemTouchHelper;
            if (itemTouchHelper != null) {
                try {
                    // Any exception from startDrag is logged and swallowed, so the touch is still
                    // reported as handled.
                    itemTouchHelper.startDrag(holder);
                } catch (Exception e) {
                    Log.i("a", "Touch exception");
                }
            }
        }
        return handled;
    }
}
