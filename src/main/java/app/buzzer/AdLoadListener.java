/*
 * Reacts to banner ad load results for a PlayerFragment, reading and writing its preferences, ad
 * views and failure counter. A successful load hides the image view and stores the inactive
 * ad-block flag. A failure while the banner is visible and the purchase code is 1 may show a
 * rotating image in the banner's place and post a runnable to the main thread 30 seconds later.
 */
package app.buzzer;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.bribero.ezbuzzer.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import app.core.AnalyticsLogger;

public final class AdLoadListener extends AdListener {
    public final PlayerFragment owner;

    public AdLoadListener(PlayerFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onAdLoaded() {
        // Any successful load hides the image view and writes the inactive ad-block flag back.
        owner.fakeAdView.setVisibility(View.GONE);
        SharedPreferences.Editor edits = owner.prefs.edit();
        edits.putInt(PlayerFragment.KEY_ADBLOCK_ACTIVE, PlayerFragment.ADBLOCK_INACTIVE);
        edits.apply();
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError adError) {
        // Failures are handled only while the banner is visible and the stored purchase code is
        // exactly 1. The default FREE_VERSION (0) also returns here, so nothing below runs for it.
        if (owner.adView.getVisibility() != View.VISIBLE || owner.prefs.getInt(PlayerFragment.KEY_PURCHASE, PlayerFragment.FREE_VERSION) != 1) {
            return;
        }

        if (adError.getCode() == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
            owner.failedAdCount++;

            if (owner.failedAdCount > 0) {
                // The count modulo 4 picks one of four images: a count of 5 gives 1 and fakead2,
                // and a count of 4 gives 0 and fakead1.
                switch (owner.failedAdCount % 4) {
                    case 0:
                        owner.fakeAdView.setImageResource(R.drawable.fakead1);
                        break;
                    case 1:
                        owner.fakeAdView.setImageResource(R.drawable.fakead2);
                        break;
                    case 2:
                        owner.fakeAdView.setImageResource(R.drawable.fakead3);
                        break;
                    case 3:
                        owner.fakeAdView.setImageResource(R.drawable.fakead4);
                }

                if (!owner.gameModel.adsDisabled) {
                    owner.adView.setVisibility(View.GONE);
                    owner.fakeAdView.setVisibility(View.VISIBLE);

                    // The handler is bound to the main looper, so the delayed runnable runs on the
                    // UI thread after 30000 ms.
                    Handler handler = new Handler(Looper.getMainLooper());
                    Runnable reloadAdRunnable = new androidx.activity.ScreenTask(this, 10);
                    handler.postDelayed(reloadAdRunnable, 30 * 1000L);
                }
            }
        }

        // No-fill errors are not logged; every other code that passed the first check is.
        if (adError.getCode() != AdRequest.ERROR_CODE_NO_FILL) {
            AnalyticsLogger.logAdFailure(adError,  PlayerFragment.FREE_VERSION);
        }
    }
}
