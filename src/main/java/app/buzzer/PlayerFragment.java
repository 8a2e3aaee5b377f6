package app.buzzer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bribero.ezbuzzer.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import app.listeners.BillingManager;
import app.databinding.BuzzerBaseBinding;
import app.core.DialogListener;
import viewmodel.BuzzerViewModel;
import app.dispatch.DispatchingCallback;

import java.util.Random;

/**
 * Player screen with the buzzer, the player name, the connection status and banner ads.
 */
public class PlayerFragment extends Fragment implements DialogListener {
    /** For logging. */
    public static final String TAG = PlayerFragment.class.getSimpleName();
    /** Preference keys for the purchase status and the ad-block flag. */
    static final String KEY_PURCHASE = "bmatic.ezbuzzer.KEY_PURCHASE",
            KEY_ADBLOCK_ACTIVE ="bmatic.ezbuzzer.ADBLOCK_ACTIVE";
    /** Purchase code if free version. */
    static final int FREE_VERSION = 0;
    /** Ad-block flag value when no ad blocking is active. */
    static final int ADBLOCK_INACTIVE = 0;
    /** Number of failed ad loads. */
    public int failedAdCount;
    /** Action manager. */
    public BillingManager buzzController;
    /** Preferences manager. */
    public SharedPreferences prefs;
    /** Game info. */
    public BuzzerViewModel gameModel;
    /** Name of player */
    public TextView playerNameView;
    /** Illustration of the buzzer region. */
    public ImageView buzzerImage;
    /** Illustration of current game. */
    public ImageView gameIcon;
    /** Illustration of the connection region. */
    public ImageView connectionIcon;
    /** Advertisement. */
    public AdView adView;
    /** Advertisement fake. */
    public ImageView fakeAdView;

    /**
     * Displays a dialog built elsewhere.
     * @param dialog to show
     */
    @Override
    public final void onDialogCreated(final AlertDialog.Builder dialog) {
        // Without an attached activity nothing is shown.
        if (getActivity() == null)
            return;

        Runnable showRunnable = new androidx.activity.OwnerTask(dialog, 6);
        requireActivity().runOnUiThread(showRunnable);
    }

    /**
     * Initializes the ads SDK and requests a banner ad.
     */
    public final void loadAds() {
        if (getActivity() == null)
            return;

        // Runs on every resume, and the banner is requested below without waiting for
        // initialization to finish.
        MobileAds.initialize(requireActivity(), new AdsInitListener());

        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);
    }

    /**
     * Ensure ad appears if the app is in free version, hidden otherwise.
     */
    public final void updateAdVisibility() {
        // Statuses 2, 3 and 4 hide both ad views, as does adsDisabled; otherwise only the banner
        // is made visible and the fake view is left as it is.
        int purchaseStatus = prefs.getInt(KEY_PURCHASE, FREE_VERSION);
        if (purchaseStatus == 2 ||
                purchaseStatus == 3 ||
                purchaseStatus == 4 ||
                gameModel.adsDisabled) {
            adView.setVisibility(View.GONE);
            fakeAdView.setVisibility(View.GONE);
        } else {
            adView.setVisibility(View.VISIBLE);
        }
        // Status 3 is rewritten to 1, so the next call shows the banner again unless adsDisabled
        // is set.
        if (purchaseStatus == 3) {
            SharedPreferences.Editor edits = prefs.edit();
            edits.putInt(KEY_PURCHASE, 1);
            edits.putInt(KEY_ADBLOCK_ACTIVE, ADBLOCK_INACTIVE);
            edits.apply();
        }
    }

    /**
     * Stores a new purchase status and hides the ads for statuses 2 and 4.
     * @param which option tapped
     */
    @Override
    public final void onSelected(int which) {
        // save value
        if (which != 0) {
            // Option 0 is never stored; any other option overwrites the purchase status.
            SharedPreferences.Editor edits = prefs.edit();
            edits.putInt(KEY_PURCHASE, which);
            edits.apply();
        }

        // update views
        if (which == 2 ||
                which == 4) {
            // Only 2 and 4 hide the ads right away; 3 is handled by updateAdVisibility.
            adView.setVisibility(View.GONE);
            fakeAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        BuzzerBaseBinding binding = androidx.databinding.DataBindingUtil.inflate(inflater, R.layout.fragment_player, parent, false);
        View rootView = binding.getRoot();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());


        gameModel = new ViewModelProvider(requireActivity()).get(BuzzerViewModel.class);

        // bind the view model to the layout
        binding.setViewModel(gameModel);

        buzzController = new BillingManager(rootView.getContext(), this);

        // set up ad views
        failedAdCount = prefs.getInt(KEY_ADBLOCK_ACTIVE, FREE_VERSION);
        // The remainder runs from -3 to 3 and is 0 only for multiples of 4, so the top slot is
        // used one time in four.
        int position = new Random().nextInt() % 4;
        adView = position == 0 ? rootView.findViewById(R.id.adViewTop) :
                rootView.findViewById(R.id.adViewBottom);
        adView.setVisibility(View.VISIBLE);
        // The fake ad is taken from the same side as the banner.
        fakeAdView = position == 0 ? rootView.findViewById(R.id.imgFakeAdTop) :
                rootView.findViewById(R.id.imgFakeAdBottom);
        // Both fake images start hidden, whichever side is picked.
        rootView.findViewById(R.id.imgFakeAdTop).setVisibility(View.GONE);
        rootView.findViewById(R.id.imgFakeAdBottom).setVisibility(View.GONE);
        // Must follow the adView and fakeAdView assignments above, which it reads.
        updateAdVisibility();

        // player name
        playerNameView = rootView.findViewById(R.id.txtPlayerName);
        ImageView playerNameButton = rootView.findViewById(R.id.btnRenamePlayer);
        playerNameButton.setOnClickListener(new ControlClickListener(this, 0));

        // buzzer information
        View buzzerView = rootView.findViewById(R.id.window_buzz);
        buzzerImage = rootView.findViewById(R.id.imgBuzzer);
        // The touch listener below consumes events and triggers this click itself on press.
        buzzerView.setOnClickListener(new BuzzClickListener(this, 0));
        buzzerView.setOnTouchListener(new BuzzTouchListener(this));

        gameIcon = rootView.findViewById(R.id.btnChangeGame);
        gameIcon.setOnClickListener(new ControlClickListener(this, 1));

        // connection information
        connectionIcon = rootView.findViewById(R.id.btnConnectionStatus);
        connectionIcon.setOnClickListener(new BuzzClickListener(this, 1));

        // load ads
        adView.setAdListener(new AdLoadListener(this));

        // listen for model changes
        if (gameModel.connectedHosts == null)
            gameModel.connectedHosts = new androidx.lifecycle.MutableLiveData<>();

        // connectedHosts is created only if missing, so a later fragment reuses the one held by the
        // activity-scoped model.
        gameModel.connectedHosts.observe(getViewLifecycleOwner(), new DispatchingCallback(this, 5));

        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The controller is rebuilt when missing and reconnects on every resume.
        if (buzzController == null)
            buzzController = new BillingManager(requireActivity(), this);

        buzzController.billingClient.startConnection(buzzController.billingListener);
        // onCreateView has already attached the ad listener, so every request made here reports
        // back to it.
        loadAds();
    }
}
