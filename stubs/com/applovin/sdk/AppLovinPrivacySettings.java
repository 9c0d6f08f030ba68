// Stand-in for AppLovin's AppLovinPrivacySettings: takes the user's consent.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean consent) {
    }

    public static void setHasUserConsent(boolean consent, Context context) {
    }
}
