/*
 * onUserEarnedReward returns without acting, so earning a reward changes no state held by owner or
 * anywhere else in the listener.
 */
package app.ads;

import app.listeners.RewardedAdLoadCallback;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

/**
 * Kind 1: the reward listener of the rewarded ad that RewardedAdLoadCallback shows. The reward
 * unlocks nothing by itself; play goes on once the ad is dismissed (FullScreenAdCallback).
 */
public final class RewardEarnedListener implements OnUserEarnedRewardListener {
    public final RewardedAdLoadCallback owner;
    public final int kind;

    public RewardEarnedListener(RewardedAdLoadCallback owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onUserEarnedReward(RewardItem rewardItem) {
    }
}
