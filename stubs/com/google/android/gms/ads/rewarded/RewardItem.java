// Stand-in for Google Mobile Ads' RewardItem (com.google.android.gms.ads.rewarded).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
