// Stand-in for Google Mobile Ads' RewardedAd (not served); see FullscreenAd. A show reports showed,
// impression, paid, reward, dismissed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullscreenAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * Its reward is fixed at 1 "reward"; the real SDK takes amount and type from the ad unit.
 */
public class RewardedAd extends FullscreenAd {
    private RewardedAd(AdRequest request) {
        super(request);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        post(() -> {
            LoadAdError error = loadError(context, adUnitId);
            if (error != null) {
                callback.onAdFailedToLoad(error);
            } else {
                callback.onAdLoaded(new RewardedAd(request));
            }
        });
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        present(() -> {
            if (rewardListener != null) rewardListener.onUserEarnedReward(new RewardItem(1, "reward"));
        });
    }
}
