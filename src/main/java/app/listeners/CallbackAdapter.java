/*
 * Routes billing, activity-result and preference callbacks to owners that each method casts from
 * the shared target: a BillingSetupListener for owned-purchase queries, a SettingsFragment for the
 * consent switch, a PlayerActivity for an activity result and a BillingManager for
 * acknowledgements. Owned remove-ads and premium purchases are consumed and the custom buzz flags
 * cleared. Turning the consent switch on resets consent and shows a dialog. A cancelled result
 * shows a status dialog, and acknowledgement results are posted to the main thread.
 */
package app.listeners;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import app.buzzer.SettingsFragment;
import app.dispatch.DispatchingCallback;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.bribero.ezbuzzer.PlayerActivity;
import com.bribero.ezbuzzer.R;
import com.google.android.ump.UserMessagingPlatform;

import java.util.List;

/**
 * One adapter serves several callback interfaces. The type of target depends on which method is
 * called, and kind is not read. A mismatched target throws ClassCastException.
 */
public final class CallbackAdapter implements AcknowledgePurchaseResponseListener,
        ActivityResultCallback,
        Preference.OnPreferenceChangeListener,
        PurchasesResponseListener {

    public final int kind;
    public final Object target;

    public CallbackAdapter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
        BillingSetupListener setupListener = (BillingSetupListener) this.target;
        for (Purchase purchase : (List<Purchase>) purchases) {
            // Each matching purchase gets its own consume request, so a list holding both products
            // sends two.
            if (purchase.getProducts().contains("ezbuzzer_remove_ads") || purchase.getProducts().contains("ezbuzzer_pro_premium")) {
                String purchaseToken = purchase.getPurchaseToken();
                // A null token throws out of the loop, so later purchases are not consumed and the
                // custom buzz flags below are not cleared.
                if (purchaseToken == null) {
                    throw new IllegalArgumentException("Purchase token must be set");
                }
                BillingClient billingClient = setupListener.client.billingClient;
                ConsumeParams.Builder consumeRequest = ConsumeParams.newBuilder();
                consumeRequest.setPurchaseToken(purchaseToken);
                DispatchingCallback dispatchingCallback = new DispatchingCallback(setupListener, 3);
                // The dialog is shown whatever the consume answers.
                billingClient.consumeAsync(consumeRequest.build(), dispatchingCallback);
            }
        }
        // Both custom buzz flags are reset to false on every response, whether or not any purchase
        // matched. handlePurchase sets them back to true when those products are purchased.
        SharedPreferences.Editor preferencesEditor = setupListener.client.prefs.edit();
        preferencesEditor.putBoolean("ezbuzzer_custom_buzz_1", false);
        preferencesEditor.putBoolean("ezbuzzer_custom_buzz_2", false);
        preferencesEditor.apply();
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        SettingsFragment fragment = (SettingsFragment) this.target;
        // Only a Boolean true starts the consent reset. False or a non-Boolean value falls through
        // and the change is accepted.
        if(newValue instanceof Boolean && (Boolean) newValue) {
            UserMessagingPlatform.getConsentInformation(fragment.getActivity()).reset();
            SharedPreferences.Editor preferencesEditor = fragment.prefs.edit();
            preferencesEditor.putBoolean(fragment.getString(R.string.pref_consent), false);
            preferencesEditor.apply();
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(fragment.getActivity());
            String message = fragment.getString(R.string.consent_dialog);
            alertDialog.setMessage(message);
            alertDialog.setCancelable(false);
            // Because setCancelable is false, the dialog closes only through its OK button.
            alertDialog.setPositiveButton(android.R.string.ok, new SimpleClickListener(1)).show();
            // The switch falls back off, as written above.
            return false;
        }
        return true;
    }

    @Override
    public final void onActivityResult(Object result) {
        PlayerActivity activity = (PlayerActivity) this.target;
        // The status dialog is shown only when the result code is 0.
        if (((ActivityResult) result).getResultCode() == Activity.RESULT_CANCELED) {
            activity.showStatusDialog(4);
        }
    }


    @Override
    public final void onAcknowledgePurchaseResponse(BillingResult result) {
        BillingManager billingManager = (BillingManager) this.target;
        // A new main-looper Handler is made on each call. DeviceTask(4, ...) then runs later on
        // the main thread with this manager and the result, never inline inside the billing
        // callback.
        new Handler(Looper.getMainLooper()).post(new androidx.fragment.app.DeviceTask(4, billingManager, result));
    }
}
