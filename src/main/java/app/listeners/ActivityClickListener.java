package app.listeners;

import android.content.DialogInterface;

import app.base.BaseActivity;

import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.MainActivity;
import com.google.android.gms.internal.consent_sdk.zzk;

/**
 * Dialog button handler whose type picks the cast. Types 0 and 1 need a HostActivity, and any
 * other type needs a MainActivity.
 */
public final class ActivityClickListener implements DialogInterface.OnClickListener {
   public final BaseActivity activity;
   public final int type;

   public ActivityClickListener(BaseActivity activity, int type) {
      this.type = type;
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      int type = this.type;
      if (type != 0) {
         if (type != 1) {
            MainActivity mainActivity = (MainActivity)this.activity;
            zzk consentInformation = MainActivity.consentInformation;
            mainActivity.requestBluetoothEnable();
         } else {
            HostActivity hostActivity = (HostActivity)this.activity;
            byte[] address = HostActivity.localAddress;
            hostActivity.checkScanRateLimit();
         }
      } else {
         HostActivity hostActivity = (HostActivity)this.activity;
         // Resetting attempts to 0 lets the bind sequence count its retries from zero.
         hostActivity.connectionState.attempts = 0;
         hostActivity.checkPermissionsAndBind();
      }

   }
}
