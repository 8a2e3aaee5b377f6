/*
 * Handles reward-offer dialog buttons: kinds 0 and 2 finish the activity, kind 1 calls
 * exitPlayerScreen, and any other kind loads a rewarded interstitial ad.
 */
package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.bribero.ezbuzzer.PlayerActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;

public final class PlayerRewardDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final PlayerActivity activity;

    public PlayerRewardDialogListener(PlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            default:
                PlayerActivity pActivity = this.activity;
                // The progress window is made visible before the load starts; the load runs in the
                // background and RewardedAdLoadCallback, holding the activity, receives the
                // result.
                pActivity.progressWindow.setVisibility(View.VISIBLE);
                RewardedInterstitialAd.load(pActivity,
                        "ca-app-pub-0000000000000000/0000000000",
                        new AdRequest.Builder().build(),
                        new RewardedAdLoadCallback(pActivity));
                break;
            case 2:
                Activity closingActivity = this.activity;
                closingActivity.finish();
                break;
            case 1:
                PlayerActivity.exitPlayerScreen(this.activity);
                break;
            case 0:
                closingActivity = this.activity;
                closingActivity.finish();
                break;
        }
    }
}
