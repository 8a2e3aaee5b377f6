/*
 * Routes Android callbacks to the object held in target, casting it to the type each callback
 * expects, so a mismatched target fails with ClassCastException. onChanged picks its branch by
 * kind: 5 updates a player's game icon, 4 handles a host buzz, and every other value switches a
 * timer's edit mode. Preference changes play the chosen buzz tone, consumes show a confirmation
 * dialog, and purchase query results take the purchase update path. Every callback except
 * onQueryPurchasesResponse reads target through a cast, and onQueryPurchasesResponse forwards to
 * onPurchasesUpdated, which does.
 */
package app.dispatch;

import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.preference.Preference;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.R;
import com.bribero.ezbuzzer.services.HostService;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;

import ble.gatt.GattConnection;

import app.buzzer.SettingsFragment;
import app.buzzer.TimerFragment;
import app.core.SoundPlayer;
import app.listeners.BillingManager;
import app.listeners.BillingSetupListener;
import app.listeners.DialogButtonListener;
import app.buzzer.PlayerFragment;

// Single callback whose behaviour is selected by kind.
public final class DispatchingCallback implements Observer, Preference.OnPreferenceChangeListener, PurchasesUpdatedListener, PurchasesResponseListener, ConsumeResponseListener {
    /**
     * Chooses the onChanged branch; only 4 and 5 have their own cases, and any other value falls
     * to the timer branch.
     */
    public final int kind;
    /**
     * Receiver object; its needed type depends on which callback fires, so one instance suits only
     * the callbacks matching its target.
     */
    public final Object target;

    public DispatchingCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
        final SettingsFragment settingsFragment = (SettingsFragment) this.target;
        // Throws NullPointerException when target is null, before the new value is looked at.
        settingsFragment.getClass();
        // A non-String value plays no sound but is still accepted, since true is returned for
        // every value.
        if (newValue instanceof String) {
            SoundPlayer.playBuzzTone(settingsFragment.getActivity(), (String) newValue);
        }
        return true;
    }

    @Override
    public final void onChanged(final Object value) {
        switch (kind) {
            default: {
               final TimerFragment timerFragment = (TimerFragment) target;
               final Boolean editMode = (Boolean)value;
               timerFragment.getClass();
               // Unboxing here throws NullPointerException when the observed value is null.
               editMode.booleanValue();
               // true shows the edit window and hides the timer text, and false does the reverse.
               final int visibility = (editMode.booleanValue() ? View.GONE : View.VISIBLE);
               final int visibility2 = (editMode.booleanValue() ? View.VISIBLE : View.GONE);
               timerFragment.timerText.setVisibility(visibility);
               timerFragment.editWindow.setVisibility(visibility2);
               // Entering edit mode while the timer model's state is 1 toggles the timer; leaving
               // edit mode never toggles it.
               if (timerFragment.timerModel.timerState == 1 && editMode) {
                    timerFragment.toggleTimer();
               }
               return;
           }        
           case 5: {
               final PlayerFragment playerFragment = (PlayerFragment) target;
               final Integer hostCount = (Integer)value;
               // Shows the icon for two or more, e.g. 1 hides it and 2 shows it; a null count
               // throws on unboxing.
               playerFragment.gameIcon.setVisibility(hostCount >= 2 ? View.VISIBLE : View.GONE);
               return;
             }
          case 4: { 
               HostActivity activity = (HostActivity) this.target;
               Integer action = (Integer) value;
               activity.getClass();
               // Acts only on a value of 1 while a host service exists. A connection with buzzOrder
               // of -1 is skipped.
               if (action == 1 && activity.hostService != null) {
                   // Looks the host's own entry up by the UTF-8 bytes of a fixed identifier; a
                   // null result ends the handling.
                   GattConnection hostPlayer = activity.playerAdapter.findPlayer("com.bribero.ezbuzzer.PlayerHost".getBytes(StandardCharsets.UTF_8));
                   if (hostPlayer != null && hostPlayer.buzzOrder != -1) {
                       // Accepting scans in phase 0 starts a new buzz by the host; otherwise, only
                       // with the player menu item selected, the host just gets a buzz order.
                       if (activity.hostService.acceptingScans && activity.gameState.phase == 0) {
                               // Clears any earlier buzzer before the locked tag from the local
                               // device is fed through the service's receive path.
                               activity.gameState.buzzedPlayer = null;
                               activity.hostService.onDataReceived(activity.bluetoothAdapter.getRemoteDevice(HostActivity.localAddress), HostService.LOCKED_TAG);
                               activity.requestAudioFocusIfPaused();
                               SoundPlayer.playBuzzPreference(activity);
                               activity.buzzViewModel.setMode(2);
                               activity.gameState.setPhase(3);
                               // Stamps the buzz in milliseconds since the epoch and marks the
                               // host first before it is added to the game state.
                               hostPlayer.connectTime = Calendar.getInstance().getTime().getTime();
                               hostPlayer.buzzOrder = 1;
                               activity.gameState.addBuzz(hostPlayer);
                               int i = activity.playerAdapter.indexOfPlayer(hostPlayer);
                               // The adapter row is refreshed only when the player is listed; -1
                               // means not found.
                               if (i != -1) {
                                       activity.playerAdapter.notifyItemChanged(i);
                               }
                               activity.showBuzzFragment();
                               activity.buzzViewModel.setBuzzState(0);
                       }
                       else if (activity.gameState.selectedMenuId == R.id.bottom_player) { 
                               activity.assignBuzzOrder(hostPlayer);
                       }
                   }
               }
               return;
        }}
    }

    @Override
    public final void onConsumeResponse(final BillingResult result, final String purchaseToken) {
        final BillingSetupListener billingSetupListener = (BillingSetupListener)this.target;
        // Built on the billing client's context and shown for every consume result, whatever its
        // code or token.
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(billingSetupListener.client.context);
        alertDialogBuilder.setMessage("Consumed!");
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogButtonListener(0)).show();
    }

    // The purchases already owned, queried on every connection, take the same path as new ones.
    @Override
    public final void onQueryPurchasesResponse(final BillingResult result, final List list) {
        onPurchasesUpdated(result, list);
    }

    @Override
    public final void onPurchasesUpdated(final BillingResult result, final List list) {
        final BillingManager billingManager = (BillingManager)this.target;
        billingManager.getClass();
        // Code 0 with a list handles purchases, 1 logs a cancel, and any other code, or 0 with a
        // null list, logs an error.
        final int responseCode = result.getResponseCode();
        if (responseCode == 0 && list != null) {
            for (final Purchase purchase : (List<Purchase>) list) {
                // A purchase listing either product id is handled once, even when it lists both;
                // one listing neither is skipped.
                if (!purchase.getProducts().contains("ezbuzzer_remove_ads")) {
                    if (!purchase.getProducts().contains("ezbuzzer_pro_premium")) {
                        continue;
                    }
                }
                billingManager.handlePurchase(purchase);
            }
        }
        else if (responseCode == 1) {
            Log.i("", "Purchase Canceled");
        }
        else {
            Log.i("", "Error Encountered");
        }
    }
}
