/*
 * Row click handler that reaches the host handler through the holder's adapter and gates action 2
 * on the shared game state's edit mode.
 */
package app.listeners;

import android.view.View;

import ble.gatt.GattConnection;

import com.bribero.ezbuzzer.PlayerListAdapter;

/**
 * Row click in the host's player list. It posts action 2 for the entry only while the list is in
 * edit mode, and otherwise does nothing.
 */
public final class ItemScoreClickListener implements View.OnClickListener {
   public final GattConnection entry;
   public final PlayerListAdapter.PlayerViewHolder holder;

   public ItemScoreClickListener(PlayerListAdapter.PlayerViewHolder holder, GattConnection entry) {
      this.holder = holder;
      this.entry = entry;
   }

   @Override
   public final void onClick(View view) {
      PlayerListAdapter adapter = this.holder.adapter;
      // editMode is read at click time, so switching edit mode takes effect on rows already bound
      // without rebinding them; the cast needs a HostResultHandler listener.
      if (adapter.gameState.editMode) {
         ((HostResultHandler)adapter.listener).postPlayerAction(2, entry);
      }

   }
}
