/*
 * Loads a rewarded interstitial ad for PlayerActivity and shows it as soon as it arrives. It
 * attaches a FullScreenAdCallback for the showing and a RewardEarnedListener for the reward. A
 * failed load is logged, shows a toast and hides the progress window.
 */
package app.listeners;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import app.ads.RewardEarnedListener;
import app.core.AnalyticsLogger;

import com.bribero.ezbuzzer.PlayerActivity;
import com.bribero.ezbuzzer.R;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

public final class RewardedAdLoadCallback extends RewardedInterstitialAdLoadCallback {
    public final PlayerActivity activity;

    public RewardedAdLoadCallback(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError error) {
        AnalyticsLogger.logAdFailure(error, 1);
        Context context = this.activity;
        Toast.makeText(context, context.getString(R.string.adload_failed), Toast.LENGTH_LONG).show();
        this.activity.progressWindow.setVisibility(View.GONE);
        // A failed load leaves rewardedAd null, the same state as after a dismissed showing.
        this.activity.rewardedAd = null;
    }

    @Override
    public final void onAdLoaded(RewardedInterstitialAd ad) {
        this.activity.rewardedAd = ad;
        // The callback is attached before show, so dismissals and show failures of this ad reach
        // it.
        ad.setFullScreenContentCallback(new FullScreenAdCallback(this));
        activity.rewardedAd.show(activity, new RewardEarnedListener(this, 1));
    }
}
