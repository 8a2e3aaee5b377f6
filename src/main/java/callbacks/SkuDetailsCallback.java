/*
 * Billing callback for the SkuDetails response that builds the same upgrade dialog as the product
 * details path, matching on getSku instead of getProductId and handing the builder to
 * unlockListener.
 */
package callbacks;

import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import app.listeners.BillingManager;
import app.listeners.DialogConfirmListener;
import app.listeners.PurchaseDialogListener;
import app.listeners.SettingsDialogListener;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bribero.ezbuzzer.R;

import java.util.List;

/**
 * Kind 2: the SKU details of the upgrades where product details are not supported, offered as in
 * ProductDetailsCallback. A refusal comes as null.
 */
public final class SkuDetailsCallback implements SkuDetailsResponseListener {
    public final int kind;
    public final BillingManager manager;
    public final boolean forceRefresh;

    public SkuDetailsCallback(int kind, BillingManager manager, boolean forceRefresh) {
        this.kind = kind;
        this.manager = manager;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public final void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
        // A null or empty list is only logged; no dialog reaches unlockListener.
        if (list == null || list.isEmpty()) {
            Log.i("BillingManager", "No products: " + result.getDebugMessage());
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(manager.context);
        builder.setTitle(R.string.purchase_go_pro);
        // When a SKU appears twice its later entry wins, since each set call replaces that button;
        // a list matching neither SKU yields a dialog offering only cancel.
        for (SkuDetails details : list) {
            if (details.getSku().equals("ezbuzzer_pro_premium")) {
                builder.setPositiveButton(details.getTitle(), new PurchaseDialogListener(0, manager, details));
            } else if (details.getSku().equals("ezbuzzer_remove_ads")) {
                builder.setNeutralButton(details.getTitle(), new SettingsDialogListener(0, manager, details));
            }
        }
        // Kind 0 goes to all three listeners here, where ProductDetailsCallback uses 1.
        builder.setNegativeButton(android.R.string.cancel, new DialogConfirmListener(manager, forceRefresh, 0));
        manager.unlockListener.onDialogCreated(builder);
    }
}
