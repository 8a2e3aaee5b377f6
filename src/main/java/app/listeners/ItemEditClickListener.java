/*
 * Row click handler that forwards action 1 and its connection to whatever listener the holder's
 * adapter has at click time.
 */
package app.listeners;

import android.view.View;

import ble.gatt.GattConnection;

import com.bribero.ezbuzzer.PlayerListAdapter.PlayerViewHolder;

/**
 * Each click posts action code 1 with this row's connection.
 */
public final class ItemEditClickListener implements View.OnClickListener{
    public final PlayerViewHolder owner;
    public final GattConnection item;

    public ItemEditClickListener(PlayerViewHolder owner, GattConnection item){
        this.owner = owner;
        this.item = item;
    }

    /**
     * The adapter's listener receives the action.
     */
    @Override
    public final void onClick(View view) {
        // No cast is made here, unlike the delete and score rows, so any adapter listener type
        // works.
        owner.adapter.listener.postPlayerAction(1, this.item);
    }
}
