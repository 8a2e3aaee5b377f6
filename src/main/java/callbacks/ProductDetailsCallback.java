/*
 * Billing callback that turns the product details response into an upgrade dialog: one button per
 * recognised product id, a cancel button, and the finished builder handed to the manager's
 * unlockListener for showing.
 */
package callbacks;

import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import app.listeners.BillingManager;
import app.listeners.DialogConfirmListener;
import app.listeners.PurchaseDialogListener;
import app.listeners.SettingsDialogListener;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.bribero.ezbuzzer.R;

import java.util.List;

/**
 * Kind 2: the product details of the upgrades, offered in a dialog that the manager's listener
 * shows. No product found means no offer.
 */
public final class ProductDetailsCallback implements ProductDetailsResponseListener {
    public final int kind;
    public final BillingManager manager;
    public final boolean forceRefresh;

    public ProductDetailsCallback(int kind, BillingManager manager, boolean forceRefresh) {
        this.kind = kind;
        this.manager = manager;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public final void onProductDetailsResponse(BillingResult result, List<ProductDetails> list) {
        // A null or empty list ends here with only a log line, so no dialog and no cancel listener
        // are created.
        if (list == null || list.isEmpty()) {
            Log.i("BillingManager", "No products: " + result.getDebugMessage());
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(manager.context);
        builder.setTitle(R.string.purchase_go_pro);
        // Ids other than the two known ones are ignored; the 1 passed to each listener marks
        // details from this ProductDetails path, where SkuDetailsCallback passes 0.
        for (ProductDetails details : list) {
            if (details.getProductId().equals("ezbuzzer_pro_premium")) {
                builder.setPositiveButton(details.getTitle(), new PurchaseDialogListener(1, manager, details));
            } else if (details.getProductId().equals("ezbuzzer_remove_ads")) {
                builder.setNeutralButton(details.getTitle(), new SettingsDialogListener(1, manager, details));
            }
        }
        // Declining lets a waiting player go on (forceRefresh).
        builder.setNegativeButton(android.R.string.cancel, new DialogConfirmListener(manager, forceRefresh, 1));
        // Building and showing are separate: the listener decides the thread, as MainActivity
        // posts the builder to the UI thread.
        manager.unlockListener.onDialogCreated(builder);
    }
}
