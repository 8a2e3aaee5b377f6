/*
 * Dialog button listener whose kind picks both the action and the expected types of owner and
 * selected. Kinds 0 and 1 log a GoPro promotion and launch a Play billing flow through a
 * BillingManager, from a SkuDetails or a ProductDetails. Kind 2 adds a team named by the text
 * input to a HostActivity. Any other kind renames the player of a PlayerFragment, sends the name
 * on, saves it and closes the dialog. A mismatched owner or selected throws ClassCastException.
 */
package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.buzzer.PlayerFragment;
import app.core.AnalyticsLogger;
import app.core.EditTextAlert;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;
import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.PlayerActivity;
import com.bribero.ezbuzzer.PlayerListAdapter;
import com.bribero.ezbuzzer.services.PlayerService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PurchaseDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object selected;

    public PurchaseDialogListener(int kind, Object owner, Object selected) {
        this.kind = kind;
        this.owner = owner;
        this.selected = selected;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        switch(this.kind) {
            case 0:
                BillingManager billingManager = (BillingManager) this.owner;
                SkuDetails theSku = (SkuDetails) this.selected;
                AnalyticsLogger.logPromotion("GoPro");
                // This flow is built from a single SkuDetails.
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setSkuDetails(theSku);
                BillingFlowParams billingResult = builder.build();
                BillingClient serviceIntent = billingManager.billingClient;
                // launchBillingFlow takes an Activity, so a manager whose context is not an
                // Activity throws ClassCastException here.
                serviceIntent.launchBillingFlow((Activity) billingManager.context, billingResult);
                break;
            case 1:
                BillingManager upgradeManager = (BillingManager) this.owner;
                ProductDetails proDetails = (ProductDetails) this.selected;
                AnalyticsLogger.logPromotion("GoPro");
                BillingFlowParams.ProductDetailsParams.Builder pdBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
                pdBuilder.setProductDetails(proDetails);
                // The single ProductDetailsParams is wrapped in an immutable one-element list,
                // which is then copied into an ArrayList for the builder.
                List skuList = Collections.singletonList(pdBuilder.build());

                BillingFlowParams.Builder aBuilder = BillingFlowParams.newBuilder();
                // The flow is built from a list of one product.
                aBuilder.setProductDetailsParamsList(new ArrayList(skuList));
                BillingFlowParams fPBuilder = aBuilder.build();

                BillingClient upgradeService = upgradeManager.billingClient;
                upgradeService.launchBillingFlow((Activity) upgradeManager.context, fPBuilder);
                break;
            case 2:
                HostActivity context = (HostActivity) this.owner;
                // The raw input text is passed through unchanged, and the keyboard is hidden
                // before the dialog is cancelled.
                context.addTeam(((EditTextAlert) selected).getInputText());
                ((EditTextAlert) selected).hideKeyboard();
                dialog.cancel();
                break;
            default:
                PlayerFragment fragmentContext = (PlayerFragment) this.owner;
                // The model is updated first, then the name goes out through whichever activity
                // hosts the fragment. A fragment with no activity, or hosted elsewhere, only
                // updates the model and preferences.
                fragmentContext.gameModel.playerName.set(((EditTextAlert) selected).getInputText());
                if (fragmentContext.getActivity() instanceof PlayerActivity) {
                    PlayerActivity playerActivity = (PlayerActivity) fragmentContext.getActivity();
                    String playerName = ((EditTextAlert) selected).getInputText();
                    PlayerService service = playerActivity.playerService;
                    if (service != null) {
                        // A null name is written as zero bytes over the characteristic, while
                        // sendPlayerAction below still receives the null value. The characteristic
                        // write is skipped when playerService is null, but the action is still
                        // sent.
                        byte[] bytes = (playerName == null ? "" : playerName).getBytes(StandardCharsets.UTF_8);
                        service.sendCharacteristic(service.currentDevice, PlayerService.buzzUuid, bytes, 0);
                    }
                    playerActivity.sendPlayerAction("send_name", playerName, new byte[0], false);
                }
                if (fragmentContext.getActivity() instanceof HostActivity) {
                    HostActivity hostActivity = (HostActivity) fragmentContext.getActivity();
                    String playerName = ((EditTextAlert) selected).getInputText();
                    PlayerListAdapter adapter = hostActivity.playerAdapter;
                    if (adapter != null) {
                        // The host renames through its adapter, passing the fixed UTF-8 bytes of
                        // this string as the second argument.
                        adapter.renamePlayer(playerName, "com.bribero.ezbuzzer.PlayerHost".getBytes(StandardCharsets.UTF_8));
                    }
                }
                SharedPreferences.Editor editor = fragmentContext.prefs.edit();
                // Stored under the user_name key so the name persists in shared preferences.
                editor.putString("com.bribero.ezbuzzer.user_name", ((EditTextAlert) selected).getInputText());
                editor.apply();
                ((EditTextAlert) selected).hideKeyboard();
                dialog.cancel();
        }
    }
}
