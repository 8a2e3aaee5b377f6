package com.bribero.ezbuzzer.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.x_2;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.bribero.ezbuzzer.R;
import com.bribero.ezbuzzer.data.BuzzerIcon;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import core.PurchaseResult;

import java.util.Random;

import observers.PlayerObserver;

import callbacks.UiRunnable;
import callbacks.AdsInitListener;

import bindings.FragmentPlayerBinding;

import listeners.PlayerClickListener;
import listeners.BuzzerTouchListener;
import listeners.PlayerAdListener;

import purchases.PurchaseCallback;

import viewmodels.PlayerViewModel;

public class PlayerFragment extends Fragment implements PurchaseCallback {

    public SharedPreferences prefs;

    public AdView adView;
    public x_2 helper;

    public PlayerViewModel viewModel;

    public ImageView buzzerImage;
    public TextView playerNameText;

    public ImageView changeGameButton;
    public ImageView connectionStatusButton;

    /**
     * This is read before updateAdVisibility runs, so it keeps the stored value from before any
     * state 3 reset.
     */
    public int adBlockActive;
    public ImageView fakeAdImage;

    public static final int INITIAL_PURCHASE_STATE = 0;

    /**
     * Stores the purchase state and hides the ads for purchased states
     */
    @Override
    public final void onPurchaseStateChanged(int purchaseState) {
        // State 0 is never written, so it cannot overwrite a purchase state that was stored
        // earlier.
        if (purchaseState != INITIAL_PURCHASE_STATE) {
            SharedPreferences.Editor edit = prefs.edit();

            edit.putInt("bmatic.ezbuzzer.KEY_PURCHASE", purchaseState);
            edit.apply();
        }

        if (purchaseState == 2 || purchaseState == 4) {
            adView.setVisibility(View.GONE);
            fakeAdImage.setVisibility(View.GONE);
        }
    }

    public final void loadAds() {
        // When detached, this returns early, because requireActivity() would throw.
        if (getActivity() == null) {
            return;
        }

        MobileAds.initialize(requireActivity(), new AdsInitListener(1));
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    public final void updateAdVisibility() {
        int purchaseState = prefs.getInt("bmatic.ezbuzzer.KEY_PURCHASE", 0);
        // This branch never makes fakeAdImage visible. It only hides it in the else branch.
        if (purchaseState != 2 && purchaseState != 3 && purchaseState != 4 && !viewModel.adsDisabled) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
            fakeAdImage.setVisibility(View.GONE);
        }

        // State 3 hides the ads for this call only. The stored state is rewritten to 1 and
        // ADBLOCK_ACTIVE to 0, so the next call shows the ad again unless the view model disables
        // ads.
        if (purchaseState == 3) {
            SharedPreferences.Editor edit = prefs.edit();

            edit.putInt("bmatic.ezbuzzer.KEY_PURCHASE", 1);
            edit.putInt("bmatic.ezbuzzer.ADBLOCK_ACTIVE", 0);
            edit.apply();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentPlayerBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_player, container, false);
        View root = binding.getRoot();

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        viewModel = new ViewModelProvider(requireActivity()).get(PlayerViewModel.class);
        binding.setViewModel(viewModel);

        helper = new x_2(root.getContext(), this);

        // Initialization
        adBlockActive = prefs.getInt("bmatic.ezbuzzer.ADBLOCK_ACTIVE", 0);

        // Picks whether the ad is shown at the top or at the bottom
        int adPosition = new Random().nextInt() % 4;

        // Random.nextInt() can be negative, so the remainder ranges from -3 to 3. Only 0 picks the
        // top slot, which happens about one time in four; every other value uses the bottom slot.
        if (adPosition == 0) {
            adView = root.findViewById(R.id.adViewTop);
        } else {
            adView = root.findViewById(R.id.adViewBottom);
        }
        adView.setVisibility(View.VISIBLE);

        // The fake ad image uses the same slot as adView.
        fakeAdImage = adPosition == 0 ? root.findViewById(R.id.imgFakeAdTop) : root.findViewById(R.id.imgFakeAdBottom);

        root.findViewById(R.id.imgFakeAdTop).setVisibility(View.GONE);
        root.findViewById(R.id.imgFakeAdBottom).setVisibility(View.GONE);

        // This must run after adView, fakeAdImage, prefs and viewModel are assigned, because it
        // reads all four. It may hide the ad that was just made visible.
        updateAdVisibility();

        // Player Name
        playerNameText = root.findViewById(R.id.txtPlayerName);
        ImageView renamePlayer = root.findViewById(R.id.btnRenamePlayer);

        // Buzzer's view
        BuzzerIcon buzzer = root.findViewById(R.id.window_buzz);
        buzzerImage = root.findViewById(R.id.imgBuzzer);

        // Buttons
        changeGameButton = root.findViewById(R.id.btnChangeGame);
        connectionStatusButton = root.findViewById(R.id.btnConnectionStatus);

        // OnClickListeners
        renamePlayer.setOnClickListener(new PlayerClickListener(this, 0));
        buzzer.setOnClickListener(new PlayerClickListener(this, 1));
        buzzer.setOnTouchListener(new BuzzerTouchListener(this));
        changeGameButton.setOnClickListener(new PlayerClickListener(this, 2));
        connectionStatusButton.setOnClickListener(new PlayerClickListener(this, 3));

        // Other initializations
        adView.setAdListener(new PlayerAdListener(this));

        // statusData is created on first use. The observer is bound to the view lifecycle, so it
        // stops when the view is destroyed.
        if (viewModel.statusData == null) {
            viewModel.statusData = new MutableLiveData<>();
        }
        viewModel.statusData.observe(getViewLifecycleOwner(), new PlayerObserver(this, 4));

        return root;
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (helper == null) {
            helper = new x_2(requireActivity(), this);
        }

        helper.e();

        // Load ads
        loadAds();
    }

    @Override
    public final void onPurchaseResult(PurchaseResult purchase) {
        if (getActivity() == null) {
            return;
        }

        requireActivity().runOnUiThread(new UiRunnable(purchase, 3));

        // runOnUiThread only posts the runnable when called off the UI thread. In that case
        // finish() can run before the runnable does.
        purchase.finish();
    }
}
