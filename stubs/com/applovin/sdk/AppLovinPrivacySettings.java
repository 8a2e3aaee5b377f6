// Stand-in for AppLovin's AppLovinPrivacySettings (com.applovin.sdk): the consent call does nothing.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
    }
}
