// Stand-in for AppLovin's AppLovinPrivacySettings: keeps the user's consent.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static Boolean hasUserConsent;

    public static void setHasUserConsent(boolean consent) {
        hasUserConsent = consent;
    }

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }

    /** Null until consent is set. */
    public static Boolean hasUserConsent() {
        return hasUserConsent;
    }
}
