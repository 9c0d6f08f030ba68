// Stand-in for Pangle's PAGBannerSize: the banner sizes the test suite names; the fixed size to fall
// back to is taken and not kept.
package com.bytedance.sdk.openadsdk.api.banner;

import android.content.Context;

public class PAGBannerSize {
    public static final PAGBannerSize BANNER_W_320_H_50 = new PAGBannerSize();
    public static final PAGBannerSize BANNER_W_300_H_250 = new PAGBannerSize();
    public static final PAGBannerSize BANNER_W_728_H_90 = new PAGBannerSize();

    public static PAGBannerSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new PAGBannerSize();
    }

    public static PAGBannerSize getCurrentOrientationInlineAdaptiveBannerAdSize(Context context, int width) {
        return new PAGBannerSize();
    }

    public static PAGBannerSize getInlineAdaptiveBannerAdSize(int width, int maxHeight) {
        return new PAGBannerSize();
    }

    public void setBackupSize(BackupSize backupSize) {
    }

    public enum BackupSize {
        BANNER_320_50, BANNER_300_250, BANNER_728_90
    }
}
