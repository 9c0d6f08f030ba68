// Stand-in for Pangle's PAGBannerSize: a banner's size in dp and the fixed size to fall back to.
package com.bytedance.sdk.openadsdk.api.banner;

import android.content.Context;
import android.util.DisplayMetrics;

public class PAGBannerSize {
    public static final PAGBannerSize BANNER_W_320_H_50 = new PAGBannerSize(320, 50);
    public static final PAGBannerSize BANNER_W_300_H_250 = new PAGBannerSize(300, 250);
    public static final PAGBannerSize BANNER_W_728_H_90 = new PAGBannerSize(728, 90);

    private final int width;
    private final int height;
    private BackupSize backupSize;

    public PAGBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** An anchored banner as wide as asked, 50dp high. */
    public static PAGBannerSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new PAGBannerSize(width, 50);
    }

    /** An inline banner as wide as asked, at most as high as the screen. */
    public static PAGBannerSize getCurrentOrientationInlineAdaptiveBannerAdSize(Context context, int width) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new PAGBannerSize(width, (int) (metrics.heightPixels / metrics.density));
    }

    public static PAGBannerSize getInlineAdaptiveBannerAdSize(int width, int maxHeight) {
        return new PAGBannerSize(width, maxHeight);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public BackupSize getBackupSize() {
        return backupSize;
    }

    public void setBackupSize(BackupSize backupSize) {
        this.backupSize = backupSize;
    }

    public enum BackupSize {
        BANNER_320_50, BANNER_300_250, BANNER_728_90
    }
}
