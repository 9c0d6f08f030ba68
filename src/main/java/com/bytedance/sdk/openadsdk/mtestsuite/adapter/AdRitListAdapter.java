/*
 * Lists an ad unit's waterfall slots and test-loads them. The screen sets the slots with setData
 * and may hand over a container. loadAds then starts a load for each slot that AdLoaderFactory
 * gives a loader, marking it loading, and the listener marks it loaded or failed and refreshes the
 * list. bind turns the slot's load state into a coloured label and makes the row open the slot's
 * detail screen.
 */
package com.bytedance.sdk.openadsdk.mtestsuite.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import com.bytedance.sdk.openadsdk.mtestsuite.R;
import com.bytedance.sdk.openadsdk.mtestsuite.act.AdSlotDetailActivity;
import com.bytedance.sdk.openadsdk.mtestsuite.loader.AdLoadListener;
import com.bytedance.sdk.openadsdk.mtestsuite.loader.ShowableAd;
import com.bytedance.sdk.openadsdk.mtestsuite.model.WaterfallConfig;
import com.bytedance.sdk.openadsdk.mtestsuite.util.AdLoaderFactory;
import com.bytedance.sdk.openadsdk.mtestsuite.util.AdTypeUtils;

import java.util.List;

/**
 * An ad unit's waterfall slots with the state of their last load. A slot opens its detail screen.
 */
public class AdRitListAdapter extends ListDataAdapter<WaterfallConfig> {

    /**
     * Indexed by the slot's load state, 0 to 3, so the order must match those codes; STATUS_COLOR
     * runs in step, e.g. state 2 shows "Loaded" on green.
     */
    private static final String[] STATUS = {"Not loaded", "Loading", "Loaded", "Failed"};
    private static final int[] STATUS_COLOR = {R.color.tt_mtestsuite_gray, R.color.tt_mtestsuite_amber,
            R.color.tt_mtestsuite_green, R.color.tt_mtestsuite_red};

    private final Activity activity;
    private FrameLayout adContainer;

    public AdRitListAdapter(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void setData(List<WaterfallConfig> list) {
        setItems(list);
    }

    public void setAdContainer(FrameLayout adContainer) {
        this.adContainer = adContainer;
    }

    /** Loads every slot that has a loader; ads shown in a view go into the container once loaded. */
    public void loadAds() {
        // Clearing first keeps ads from an earlier run from staying beside the new ones.
        if (adContainer != null) {
            adContainer.removeAllViews();
        }
        for (final WaterfallConfig slot : items) {
            final ShowableAd ad = AdLoaderFactory.create(slot);
            if (ad == null) {
                continue;
            }
            // Marked loading before the request, so the single refresh after the loop shows every
            // started slot as loading while results are still to come.
            slot.setLoadStatus(1);
            PAGBannerSize bannerSize = slot.getAdType() == AdTypeUtils.BANNER ? PAGBannerSize.BANNER_W_320_H_50 : null;
            ad.load(activity, slot, bannerSize, new AdLoadListener() {
                @Override
                public void onLoadResult(String event, PAGErrorModel errorModel) {
                    // Each result moves the slot from 1 to 2 or 3 and redraws the list so its row
                    // shows the new label.
                    slot.setLoadStatus(errorModel == null ? 2 : 3);
                    notifyDataSetChanged();
                    int adType = slot.getAdType();
                    // Only a successful banner or native load is put into the container, and only
                    // when a container was set.
                    if (errorModel == null && adContainer != null && (adType == AdTypeUtils.BANNER || adType == AdTypeUtils.FEED)) {
                        ad.show(activity, adContainer);
                    }
                }

                @Override
                public void onAdEvent(String event, PAGErrorModel errorModel) {
                }
            });
        }
        notifyDataSetChanged();
    }

    @Override
    protected void bind(final WaterfallConfig slot, View row, TextView title, TextView desc, TextView status) {
        title.setText(slot.getSlotId());
        desc.setText(slot.getAdnName() + " · " + AdTypeUtils.getAdTypeName(slot.getAdType())
                + (slot.isBidding() ? " · bidding" : ""));
        // A load state outside 0 to 3 would index past both arrays and throw.
        showStatus(status, STATUS[slot.getLoadStatus()], STATUS_COLOR[slot.getLoadStatus()]);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, AdSlotDetailActivity.class).putExtra("water_fall_config", slot));
            }
        });
    }
}
