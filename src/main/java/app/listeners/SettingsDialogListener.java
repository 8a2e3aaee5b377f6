/*
 * Dialog button listener for purchase and settings prompts, with kind choosing both the action and
 * the types of owner and selected. Kinds 0 and 1 log a GoPremium promotion and launch a Play
 * billing flow from a SkuDetails or a ProductDetails. Kind 2 applies a new game name on the host
 * and sends it to every connected player. Kind 3 sets bonus points, and any other kind sets the
 * timer start. Only kind 3 can return without closing the dialog.
 */
package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.buzzer.BonusFragment;
import app.buzzer.TimerFragment;
import app.core.AnalyticsLogger;
import app.core.EditTextAlert;

import ble.gatt.GattConnection;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;
import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.services.HostService;
import com.bribero.ezbuzzer.services.PlayerService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SettingsDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object selected;

    public SettingsDialogListener(int kind, Object owner, Object selected) {
        this.kind = kind;
        this.owner = owner;
        this.selected = selected;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        switch (this.kind) {
            case 0:
                BillingManager manager = (BillingManager) this.owner;
                SkuDetails theSku = (SkuDetails) this.selected;
                AnalyticsLogger.logPromotion("GoPremium");
                // This flow is built from a single SkuDetails.
                BillingFlowParams.Builder premiumPurchase = BillingFlowParams.newBuilder();
                premiumPurchase.setSkuDetails(theSku);
                BillingFlowParams billingResult = premiumPurchase.build();
                BillingClient billingClient = manager.billingClient;
                // The manager's context is cast to Activity for launchBillingFlow, so a
                // non-Activity context throws ClassCastException.
                billingClient.launchBillingFlow((Activity) manager.context, billingResult);
                break;
            case 1:
                BillingManager gamePurchase = (BillingManager) this.owner;
                ProductDetails proDetails = (ProductDetails) this.selected;
                AnalyticsLogger.logPromotion("GoPremium");
                BillingFlowParams.ProductDetailsParams.Builder pdBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
                pdBuilder.setProductDetails(proDetails);
                List skuList = Collections.singletonList(pdBuilder.build());

                BillingFlowParams.Builder aBuilder = BillingFlowParams.newBuilder();
                // The flow is built from a list of one product.
                aBuilder.setProductDetailsParamsList(new ArrayList(skuList));
                BillingFlowParams fPBuilder = aBuilder.build();

                BillingClient proService = gamePurchase.billingClient;
                proService.launchBillingFlow((Activity) gamePurchase.context, fPBuilder);
                break;
            case 2:
                HostActivity context = (HostActivity) this.owner;
                // The name is written to the view, the preferences and the view model in turn. The
                // broadcast below reads it back from the view rather than from the input.
                context.gameNameText.setText(((EditTextAlert) this.selected).getInputText());
                SharedPreferences.Editor editor = context.preferences.edit();
                editor.putString("com.bribero.ezbuzzer.game_name", ((EditTextAlert) this.selected).getInputText());
                editor.apply();
                ((EditTextAlert) this.selected).hideKeyboard();
                context.buzzViewModel.setGameName(((EditTextAlert) this.selected).getInputText());
                HostService hostService = context.hostService;
                // With no host service nothing is sent, but the name is still saved locally.
                if (hostService != null) {
                    String gameNameValue = context.gameNameText.getText().toString();
                    if (gameNameValue != null) {
                        // One packet goes to each entry in hostService.players, so with no players
                        // connected the loop sends nothing.
                        for (GattConnection connection : hostService.players.values()) {
                            hostService.sendPacket(connection, 1, PlayerService.GAME_NAME_COMMAND, null, gameNameValue.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                }
                dialog.cancel();
                break;
            case 3:
                BonusFragment bonusFragment = (BonusFragment) this.owner;
                int points;
                try {
                    // Non-numeric or empty input throws and is caught, and values over 99999 are
                    // refused. Both cases return early, leaving the dialog open and the keyboard
                    // shown. For example, 250 shows +250, while 100000 changes nothing.
                    points = Integer.parseInt(((EditTextAlert) this.selected).getInputText());
                    if (points > 99999) {
                        return;
                    }
                } catch (Exception e) {
                    return;
                }
                bonusFragment.pointsInput.setText("+" + points);
                ((EditTextAlert) this.selected).hideKeyboard();
                dialog.cancel();
                break;
            default:
                TimerFragment timerFragment = (TimerFragment) this.owner;
                // Input shorter than two characters gets a leading zero: 5 becomes 05:00, 12 stays
                // 12:00 and 123 becomes 123:00. A lone 0 becomes 00, giving 00:00. Only empty
                // input reaches the 0 check on the next line, which also gives 00:00.
                String min = ((EditTextAlert) this.selected).getInputText().length() < 2 ? (new StringBuilder("0").append(((EditTextAlert) this.selected).getInputText())).toString() : ((EditTextAlert) this.selected).getInputText();
                String timerValue = (min.equals("0") ? "00" : min) + ":00";
                timerFragment.timerText.setText(timerValue);
                timerFragment.saveTimerStart();
                ((EditTextAlert) this.selected).hideKeyboard();
                dialog.cancel();
        }
    }
}
