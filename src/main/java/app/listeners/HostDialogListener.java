/*
 * Button listener for host-screen dialogs, chosen by type code. Type 0 finishes the host activity
 * through finishIfStarted. Type 1 opens the system location settings and then finishes it. Any
 * other value clears the Bluetooth request state and asks again to enable Bluetooth.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;

import com.bribero.ezbuzzer.HostActivity;

public final class HostDialogListener implements DialogInterface.OnClickListener {
   public final int type;
   public final HostActivity activity;

   public HostDialogListener(HostActivity activity, int type) {
      this.type = type;
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      if (type != 0) {
         if (type != 1) {
            HostActivity hostActivity = this.activity;
            hostActivity.buzzViewModel.bluetoothRequestState = 0;
            hostActivity.requestBluetoothEnable();
         } else {
            HostActivity hostActivity = this.activity;
            // The intent action string names the platform's location source settings screen.
            hostActivity.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
            hostActivity.finishIfStarted();
         }
      } else {
         HostActivity hostActivity = this.activity;
         hostActivity.finishIfStarted();
      }

   }
}
