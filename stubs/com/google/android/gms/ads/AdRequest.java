// Stand-in for Google Mobile Ads' AdRequest: the custom targeting it is given.
package com.google.android.gms.ads;

import android.os.Bundle;

/**
 * Holds only custom targeting, unlike the SDK's AdRequest, which also carries keywords and network
 * extras.
 */
public class AdRequest {
    private final Bundle customTargeting;

    private AdRequest(Bundle customTargeting) {
        this.customTargeting = customTargeting;
    }

    public Bundle getCustomTargeting() {
        return customTargeting;
    }

    public static class Builder {
        private final Bundle customTargeting = new Bundle();

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.putString(key, value);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new Bundle(customTargeting));
        }
    }
}
