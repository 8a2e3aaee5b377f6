/*
 * Reacts to PlayerActivity events. A returned activity result finishes the activity. An observed
 * action code either sends a buzz to the joined host or opens a dialog listing games to switch to.
 * A buzz goes over Bluetooth through PlayerService and also over the web when that link is
 * connected, and a reset runnable is scheduled afterwards.
 */
package app.listeners;

import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;

import com.bribero.ezbuzzer.PlayerActivity;
import com.bribero.ezbuzzer.R;
import com.bribero.ezbuzzer.services.PlayerService;

import ble.gatt.DeviceRecord;

import java.util.ArrayList;

public final class PlayerActivityCallbacks implements ActivityResultCallback<ActivityResult>, Observer<Integer> {
   public final PlayerActivity activity;

   public PlayerActivityCallbacks(PlayerActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onActivityResult(ActivityResult result) {
      // Any result, whether OK or cancelled, ends the activity.
      activity.finish();
   }

   @Override
   public void onChanged(Integer action) {
      // 1: the buzz button was pressed
      if (action == 1) {
         PlayerService service = activity.playerService;
         buzz: {
            if (service != null) {
               BluetoothDevice device = service.currentDevice;
               DeviceRecord host;
               if (device == null) {
                  host = null;
               } else {
                  host = service.devices.get(device.getAddress());
               }

               // With no joined host, or with a host whose mode is not 0 and which is not pairing,
               // no buzz is sent. The first such press, tracked by a preference that defaults to
               // true, shows status dialog 3 once.
               if (host == null || host.mode != 0 && !host.pairing) {
                  if (activity.preferences.getBoolean("com.bribero.ezbuzzer.firstbuzz", true)) {
                     SharedPreferences.Editor editor = activity.preferences.edit();
                     editor.putBoolean("com.bribero.ezbuzzer.firstbuzz", false);
                     editor.apply();
                     activity.showStatusDialog(3);
                  }
               } else if (!activity.viewModel.buzzed) {
                  long currentTimeMillis = System.currentTimeMillis();
                  PlayerService buzzService = activity.playerService;
                  String tone = activity.buzzTone;
                  // The same timestamp goes into both packets, so the Bluetooth and web copies of
                  // one buzz carry the same time.
                  byte[] message = PlayerService.buildBuzzPacket(tone, currentTimeMillis);
                  boolean sent = buzzService.sendCharacteristic(buzzService.currentDevice, PlayerService.controlUuid, message, 0);
                  PlayerService webService = activity.playerService;
                  if (webService != null && webService.isWebConnected()) {
                     activity.sendPlayerAction("send_bytes", "", PlayerService.buildBuzzPacket(activity.buzzTone, currentTimeMillis), false);
                  }

                  // If Bluetooth failed and there is no web link, the block is left before buzzed
                  // is set, so the player can press again.
                  if (!sent) {
                     PlayerService currentService = activity.playerService;
                     if (currentService == null || !currentService.isWebConnected()) {
                        break buzz;
                     }
                  }

                  activity.viewModel.buzzed = true;
                  long buzzTime = System.currentTimeMillis();
                  // -1 means no buzz has been recorded yet, so only the first buzz sets the start
                  // time.
                  if (activity.buzzStartTime == -1L) {
                     activity.buzzStartTime = buzzTime;
                  }

                  // Removing before posting keeps a single pending reset, so a buzz at time t
                  // resets at t + 2000 ms.
                  activity.handler.removeCallbacks(activity.resetRunnable);
                  activity.handler.postDelayed(activity.resetRunnable, 2000L);
               } else {
                  Log.i("PlayerActivity", "Buzz was already clicked!");
               }
            }
         }

         // Runs after every action 1, whether the buzz was sent or not, and returns the action to
         // 0.
         activity.viewModel.setAction(0);
      }

      // 2: let the player choose which game to join
      if (action == 2) {
         ArrayList<String> names = new ArrayList<>();
         PlayerService service = activity.playerService;
         if (service != null) {
            ArrayList<DeviceRecord> hosts = new ArrayList<>();
            for (DeviceRecord record : service.devices.values()) {
               // Offer open games and the game already joined
               if (!(record.enabled && record.mode == 0) && !service.isCurrentDevice(record)) {
                  continue;
               }
               hosts.add(record);
            }

            int checkedIndex = -1;
            int index = 0;
            for (DeviceRecord host : hosts) {
               names.add(host.getName().equals("") ? activity.getString(R.string.unknown_host) : host.getName());
               // checkedIndex ends as the current game's list position, or -1 if it is absent.
               // With hosts A (open) and B (current), the names are A, B and the index is 1;
               // choosing A later gives JoinGameClickListener 0, which differs from 1.
               if (activity.playerService.isCurrentDevice(host)) {
                  checkedIndex = index;
               }
               index++;
            }

            if (names.size() > 0) {
               AlertDialog.Builder builder = new AlertDialog.Builder(activity);
               builder.setTitle(R.string.choose_game);
               CharSequence[] items = names.toArray(new String[0]);
               DialogButtonListener listener = new DialogButtonListener(4);
               builder.setSingleChoiceItems(items, checkedIndex, listener);
               builder.setPositiveButton(android.R.string.ok, new JoinGameClickListener(activity, checkedIndex, hosts));
               builder.create().show();
            }
         }
      }

   }
}
