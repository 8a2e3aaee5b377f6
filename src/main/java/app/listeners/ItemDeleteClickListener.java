/*
 * Row button handler that reaches the host handler through the holder's adapter and posts action 0
 * with the row's connection.
 */
package app.listeners;

import android.view.View;

import ble.gatt.GattConnection;

import com.bribero.ezbuzzer.PlayerListAdapter;

/**
 * Row button in the host's player list. It always posts action 0 for its entry, whether or not
 * the list is in edit mode.
 */
public final class ItemDeleteClickListener implements View.OnClickListener {
   public final GattConnection entry;
   public final PlayerListAdapter.PlayerViewHolder holder;

   public ItemDeleteClickListener(PlayerListAdapter.PlayerViewHolder holder, GattConnection entry) {
      this.holder = holder;
      this.entry = entry;
   }

   @Override
   public final void onClick(View view) {
      // The adapter's listener must be a HostResultHandler, or the click throws
      // ClassCastException.
      PlayerListAdapter adapter = this.holder.adapter;
      ((HostResultHandler)adapter.listener).postPlayerAction(0, entry);
   }
}
