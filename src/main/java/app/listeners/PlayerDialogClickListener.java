/*
 * Handles two player-side dialog buttons: kind 0 opens this app's details page in system settings,
 * and any other kind starts the billing connection again.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.bribero.ezbuzzer.PlayerActivity;

public final class PlayerDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final PlayerActivity activity;

    public PlayerDialogClickListener(PlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            default:
                // Marks the player id for refresh and drops the purchase dialog reference, then
                // runs ProductDetailsListener with true on the controller's client.
                PlayerActivity buzzerActivity = this.activity;
                // The flag is set before startConnection, so it is already true by the time
                // ProductDetailsListener receives the connection result.
                buzzerActivity.needsPlayerIdRefresh = true;
                buzzerActivity.purchaseDialog = null;
                BillingManager controller = buzzerActivity.purchaseController;
                controller.billingClient.startConnection(new ProductDetailsListener(controller, true));
                break;
            case 0:
                // open this app's system settings page
                PlayerActivity bActivity = this.activity;
                bActivity.getClass();
                // The package URI points the settings screen at this app only; launching through
                // resultLauncher sends the return to that launcher's callback rather than to
                // startActivity.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", bActivity.getPackageName(), null);
                intent.setData(uri);
                bActivity.resultLauncher.launch(intent);
                break;
        }
    }
}
