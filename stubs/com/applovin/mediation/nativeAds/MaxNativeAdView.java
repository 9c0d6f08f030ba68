// Stand-in for AppLovin MAX's MaxNativeAdView: a FrameLayout holding the binder's layout, and the binder
// (whose text views the loader's render fills).
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class MaxNativeAdView extends FrameLayout {
    final MaxNativeAdViewBinder binder;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        this.binder = binder;
        LayoutInflater.from(context).inflate(binder.getLayoutResourceId(), this, true);
    }
}
