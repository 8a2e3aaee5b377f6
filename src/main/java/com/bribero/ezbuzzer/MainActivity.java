/*
 * Launcher activity that registers the Bluetooth-enable result launcher and billing helper, wires
 * the role, upgrade and link buttons, then runs the consent check before starting ads. A role
 * opens its screen through openScreen, which first diverts to the system Bluetooth-enable request
 * when the adapter is off and records the choice in pendingScreen. It is also the billing helper's
 * DialogListener: billing dialogs arrive in onDialogCreated and are shown on the UI thread, and
 * onSelected hides the upgrade button after an ad-removing purchase.
 */
package com.bribero.ezbuzzer;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.core.DialogListener;
import app.core.InterstitialAdManager;
import app.core.PrimaryAdLoadCallback;
import app.core.SecondaryAdLoadCallback;
import app.listeners.AdsInitListener;
import app.listeners.BillingManager;
import app.listeners.ConsentCallbackHandler;
import app.listeners.DialogShowRunnable;
import app.listeners.MainActivityResultCallback;
import app.listeners.MainClickListener;
import app.listeners.MainCopyLinkListener;
import app.listeners.TimerClickDispatcher;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The launcher: asks for consent, starts analytics and ads, and offers the three roles (host, join
 * as player, host and play), the upgrade and the app link.
 */
public final class MainActivity extends AppCompatActivity implements DialogListener {
    /**
     * Static so other classes can log through the instance created in onCreate; it stays null
     * until this activity has been created once.
     */
    public static FirebaseAnalytics analytics;
    public static ConsentInformation consentInformation;

    /** Set by the role buttons before openScreen, so repeated taps open one screen; cleared on resume. */
    public boolean screenOpening;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public BillingManager billingHelper;

    /** The screen that waits for the Bluetooth enable request. */
    public int pendingScreen;
    public ActivityResultLauncher<Intent> enableBluetoothLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        analytics = FirebaseAnalytics.getInstance(this);
        // Registered in onCreate because registerForActivityResult must be called before the
        // activity is started.
        enableBluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new MainActivityResultCallback(this));
        // The activity is passed both as context and as the DialogListener that receives billing
        // dialogs.
        billingHelper = new BillingManager(this, this);

        findViewById(R.id.btnHost).setOnClickListener(new MainClickListener(this, 0));
        findViewById(R.id.btnHostPlay).setOnClickListener(new MainClickListener(this, 1));
        findViewById(R.id.btnJoin).setOnClickListener(new TimerClickDispatcher(this, 0));
        findViewById(R.id.btnPro).setOnClickListener(new MainCopyLinkListener(this, 0));
        findViewById(R.id.btnCopyLink).setOnClickListener(new MainCopyLinkListener(this, 1));

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // Both error callbacks and the no-form branch call onConsentFormDismissed directly, so ads
        // still start when consent information cannot be fetched or no form applies.
        consentInformation.requestConsentInfoUpdate(this, new ConsentRequestParameters.Builder().build(),
                () -> {
                    if (consentInformation.isConsentFormAvailable()) {
                        UserMessagingPlatform.loadConsentForm(this,
                                new ConsentCallbackHandler(0, this,
                                        PreferenceManager.getDefaultSharedPreferences(this).edit()),
                                formError -> onConsentFormDismissed());
                    } else {
                        onConsentFormDismissed();
                    }
                },
                formError -> onConsentFormDismissed());
    }

    @Override
    public void onResume() {
        super.onResume();
        screenOpening = false;
    }

    /** Screen 1 joins as a player, 2 hosts, 3 hosts and plays. Bluetooth is turned on first. */
    public final void openScreen(int screen) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth; the check is skipped and the screen
        // opens anyway.
        if (adapter != null && !adapter.isEnabled()) {
            // Nothing opens here while Bluetooth is off; the choice waits in pendingScreen for the
            // launcher's result callback.
            pendingScreen = screen;
            requestBluetoothEnable();
            return;
        }
        // Only screen 1 opens PlayerActivity; 2, 3 and any other value open HostActivity. Example:
        // openScreen(3) with Bluetooth on starts HostActivity with KEY_PH set to 1.
        Intent intent = new Intent(this, screen == 1 ? PlayerActivity.class : HostActivity.class);
        if (screen == 3) {
            intent.putExtra("com.bribero.ezbuzzer.KEY_PH", 1);
        }
        startActivity(intent);
    }

    public final void requestBluetoothEnable() {
        enableBluetoothLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    /** Once consent is settled, ads start and both interstitials are loaded. */
    public final void onConsentFormDismissed() {
        // Both interstitials are requested at once, each with its own callback and its own loading
        // flag in InterstitialAdManager, raised just before its load call.
        MobileAds.initialize(this, new AdsInitListener());
        InterstitialAdManager.primaryLoading = true;
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(),
                new PrimaryAdLoadCallback());
        InterstitialAdManager.secondaryLoading = true;
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(),
                new SecondaryAdLoadCallback());
    }

    @Override
    public final void onDialogCreated(AlertDialog.Builder builder) {
        // runOnUiThread lets a builder delivered on any thread be shown on the UI thread.
        runOnUiThread(new DialogShowRunnable(builder, 0));
    }

    @Override
    public final void onSelected(int purchase) {
        // Purchases 2 and 4 remove the ads, so the upgrade is no longer offered.
        if (purchase == 2 || purchase == 4) {
            findViewById(R.id.btnPro).setVisibility(android.view.View.GONE);
        }
    }
}
