/*
 * Follows the full-screen showing of a rewarded interstitial ad for the PlayerActivity, reached
 * through the load callback that created this object. It hides the progress window when the ad is
 * dismissed or fails to show.
 */
package app.listeners;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.bribero.ezbuzzer.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

public final class FullScreenAdCallback extends FullScreenContentCallback {
    /**
     * The load callback whose activity holds the progress window and the current ad.
     */
    public final RewardedAdLoadCallback owner;

    public FullScreenAdCallback(RewardedAdLoadCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void onAdDismissedFullScreenContent() {
        // Clearing rewardedAd means the next showing needs a fresh load.
        this.owner.activity.progressWindow.setVisibility(View.GONE);
        this.owner.activity.rewardedAd = null;
    }

    @Override
    public final void onAdFailedToShowFullScreenContent(AdError error) {
        Context context = this.owner.activity;
        Toast.makeText(context, context.getString(R.string.adload_failed), Toast.LENGTH_LONG).show();
        this.owner.activity.progressWindow.setVisibility(View.GONE);
    }

    @Override
    public final void onAdShowedFullScreenContent() {
    }
}
