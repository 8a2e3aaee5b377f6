package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.buzzer.PlayerFragment;
import app.core.AnalyticsLogger;
import app.core.EditTextAlert;

import collect.Lists;
import collect.ReadOnlyList;

import com.android.billingclient.api.SkuDetails;
import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.PlayerActivity;
import com.bribero.ezbuzzer.PlayerListAdapter;
import com.bribero.ezbuzzer.services.PlayerService;
import com.google.android.gms.internal.play_billing.zzm;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Kind decides the owner type: 0 and 1 a BillingManager, 2 a HostActivity, and others a
 * PlayerFragment.
 */
public final class PurchaseDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object selected;

    public PurchaseDialogListener(int kind, Object owner, Object object) {
        this.kind = kind;
        this.owner = owner;
        this.selected = object;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        switch(this.kind) {
            case 0:
                BillingManager billingManager = (BillingManager) this.owner;
                SkuDetails theSku = (SkuDetails) this.selected;
                AnalyticsLogger.logPromotion("GoPro");
                // This flow is built from a single SkuDetails in field b.
                com.android.billingclient.api.b_2.a_2 builder = new com.android.billingclient.api.b_2.a_2();
                ArrayList arrayList = new ArrayList();
                arrayList.add(theSku);
                builder.b = arrayList;
                com.android.billingclient.api.b_2 billingResult = builder.a();
                com.android.billingclient.api.a_2 serviceIntent = billingManager.billingClient;
                serviceIntent.x((Activity) billingManager.context, billingResult);
                break;
            case 1:
                BillingManager upgradeManager = (BillingManager) this.owner;
                com.android.billingclient.api.d_2 proDetails = (com.android.billingclient.api.d_2) this.selected;
                AnalyticsLogger.logPromotion("GoPro");
                com.android.billingclient.api.b_2.b_3.a_2 pdBuilder = new com.android.billingclient.api.b_2.b_3.a_2();
                pdBuilder.a = proDetails;
                // The offer token is copied only when a() is present. zzc is handed both fields
                // with the shown messages.
                if (proDetails.a() != null) {
                    pdBuilder.b = proDetails.a().b;
                }
                zzm.zzc(pdBuilder.a, "ProductDetails is required for constructing ProductDetailsParams.");
                zzm.zzc(pdBuilder.b, "offerToken is required for constructing ProductDetailsParams.");
                ReadOnlyList skuList = Lists.of(new com.android.billingclient.api.b_2.b_3(pdBuilder));

                com.android.billingclient.api.b_2.a_2 aBuilder = new com.android.billingclient.api.b_2.a_2();
                // The product params list is copied into field a, not b as in the flow above.
                aBuilder.a = new ArrayList(skuList);
                com.android.billingclient.api.b_2 fPBuilder = aBuilder.a();

                com.android.billingclient.api.a_2 upgradeService = upgradeManager.billingClient;
                upgradeService.x((Activity) upgradeManager.context, fPBuilder);
                break;
            case 2:
                HostActivity context = (HostActivity) this.owner;
                context.addTeam(((EditTextAlert) selected).getInputText());
                ((EditTextAlert) selected).hideKeyboard();
                // The dialog closes only after the team is added and the keyboard is hidden.
                dialog.cancel();
                break;
            default:
                PlayerFragment fragmentContext = (PlayerFragment) this.owner;
                fragmentContext.gameModel.userName.update(((EditTextAlert) selected).getInputText());
                if (fragmentContext.getActivity() instanceof PlayerActivity) {
                    PlayerActivity playerActivity = (PlayerActivity) fragmentContext.getActivity();
                    String playerName = ((EditTextAlert) selected).getInputText();
                    PlayerService service = playerActivity.playerService;
                    if (service != null) {
                        // A null name is sent as zero bytes, while sendEvent below still gets the
                        // null.
                        byte[] bytes = (playerName == null ? "" : playerName).getBytes(StandardCharsets.UTF_8);
                        // Sending is skipped when the service is not bound, but the event below
                        // still goes out.
                        service.sendCommand(service.serverConnection, PlayerService.PLAYER_NAME_COMMAND, bytes, 0);
                    }
                    playerActivity.sendEvent("send_name", playerName, new byte[0], false);
                }
                // Both instanceof checks are independent, so each matching activity type is
                // updated.
                if (fragmentContext.getActivity() instanceof HostActivity) {
                    HostActivity hostActivity = (HostActivity) fragmentContext.getActivity();
                    String playerName = ((EditTextAlert) selected).getInputText();
                    PlayerListAdapter adapter = hostActivity.playerAdapter;
                    if (adapter != null) {
                        adapter.renamePlayer(playerName, "com.bribero.ezbuzzer.PlayerHost".getBytes(StandardCharsets.UTF_8));
                    }
                }
                SharedPreferences.Editor editor = fragmentContext.prefs.edit();
                // The name is stored after the network updates, whether or not they were sent.
                editor.putString("com.bribero.ezbuzzer.user_name", ((EditTextAlert) selected).getInputText());
                editor.apply();
                ((EditTextAlert) selected).hideKeyboard();
                dialog.cancel();
        }
    }
}
