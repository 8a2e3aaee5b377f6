/*
 * Dialog button listener that picks an activity action by its type code: 0 and 1 act on a
 * HostActivity, and any other value acts on a MainActivity.
 */
package app.listeners;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.MainActivity;

public final class ActivityClickListener implements DialogInterface.OnClickListener {
   public final AppCompatActivity activity;
   public final int type;

   public ActivityClickListener(AppCompatActivity activity, int type) {
      this.type = type;
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // The cast in each branch requires the stored activity to be of the matching class,
      // otherwise it throws ClassCastException.
      if (type != 0) {
         if (type != 1) {
            MainActivity mainActivity = (MainActivity)this.activity;
            mainActivity.requestBluetoothEnable();
         } else {
            HostActivity hostActivity = (HostActivity)this.activity;
            hostActivity.unlockGame();
         }
      } else {
         HostActivity hostActivity = (HostActivity)this.activity;
         // The Bluetooth request state is set back to 0 before permissions are checked again.
         hostActivity.buzzViewModel.bluetoothRequestState = 0;
         hostActivity.checkPermissionsAndBind();
      }

   }
}
