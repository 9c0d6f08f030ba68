/*
 * Screen for testing one waterfall slot read from the water_fall_config extra: it shows the slot's
 * details, creates a ShowableAd through AdLoaderFactory, loads it and then shows it in a container
 * chosen by ad type. One button drives both steps by switching on adLoaded: loadAd runs while it
 * is false, onLoadResult sets it true on success, and showLoadedAd sets it false again so the next
 * tap reloads. Load results and later ad events arrive through AdLoadListener and are appended to
 * the callback list. For banners, the fixed size and adaptive mode picked in the header decide the
 * size passed to the loader.
 */
package com.bytedance.sdk.openadsdk.mtestsuite.act;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import com.bytedance.sdk.openadsdk.mtestsuite.R;
import com.bytedance.sdk.openadsdk.mtestsuite.adapter.SlotListAdapter;
import com.bytedance.sdk.openadsdk.mtestsuite.loader.AdLoadListener;
import com.bytedance.sdk.openadsdk.mtestsuite.loader.ShowableAd;
import com.bytedance.sdk.openadsdk.mtestsuite.model.WaterfallConfig;
import com.bytedance.sdk.openadsdk.mtestsuite.util.AdLoaderFactory;
import com.bytedance.sdk.openadsdk.mtestsuite.util.AdTypeUtils;
import com.bytedance.sdk.openadsdk.mtestsuite.util.SlotInfoFactory;
import com.bytedance.sdk.openadsdk.mtestsuite.util.ToastUtils;

public class AdSlotDetailActivity extends BaseActivity implements View.OnClickListener, AdLoadListener {

    public ListView callbackList;

    public WaterfallConfig waterfallConfig;

    public SlotListAdapter adapter;

    /**
     * True only between a successful load result and the next show; onClick uses it to choose
     * between loading and showing.
     */
    public boolean adLoaded;

    // 广告位信息
    public TextView slotIdText;
    public TextView biddingText;
    public TextView adTypeText;
    public ImageView adnIcon;
    public TextView adnTypeText;
    public View bannerSizeSelect;
    public RadioGroup bannerGroup;
    public RadioGroup adaptiveGroup;
    public int adaptiveType = 1; // 1 fix，2 anchor，3 inline
    public View customEdit;
    public EditText widthInput;
    public EditText heightInput;
    public View spaceTop;
    public TextView adLoadTitle;
    public TextView adLoadDesc;
    public TextView adLoadButton;
    public ProgressBar progressBar;
    public TextView progressText;
    public View spaceBottom;

    /**
     * Replaced on every load attempt, and null when the factory returns no loader for the config.
     */
    public ShowableAd loadedAd;

    // 广告加载容器
    public FrameLayout splashContainer;
    public FrameLayout bannerContainer;
    public FrameLayout feedContainer;
    public FrameLayout drawContainer;

    /**
     * The fixed size picked in the radio group; the adaptive modes also use it to choose their
     * backup size.
     */
    public PAGBannerSize bannerSize = PAGBannerSize.BANNER_W_320_H_50;

    @Override
    public int getLayoutId() {
        return R.layout.tt_activity_ad_slot;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackList = findViewById(R.id.callback_list);
        // The splash container belongs to the activity layout, unlike the banner, feed and draw
        // containers, which live in the list header.
        splashContainer = findViewById(R.id.splash_container);
        waterfallConfig = (WaterfallConfig) getIntent().getSerializableExtra("water_fall_config");
        if (waterfallConfig == null) {
            ToastUtils.show(this, "No data, please try again later");
            finish();
            return;
        }
        this.initTitle("Ad Placement Detail", true);
        // Must run before the banner block below, since the size pickers and inputs are found in
        // the header it inflates.
        initSlotInfo();
        bindLoadButton();
        // The size pickers are shown and wired only for type 1, which showLoadedAd shows as a
        // banner.
        if (waterfallConfig.getAdType() == AdTypeUtils.BANNER) {
            bannerSizeSelect.setVisibility(View.VISIBLE);
            // An id matching none of the three sizes leaves the previous bannerSize in place.
            bannerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.is_300_250) {
                        bannerSize = PAGBannerSize.BANNER_W_300_H_250;
                    } else if (checkedId == R.id.is_320_50) {
                        bannerSize = PAGBannerSize.BANNER_W_320_H_50;
                    } else if (checkedId == R.id.is_728_90) {
                        bannerSize = PAGBannerSize.BANNER_W_728_H_90;
                    }
                }
            });
            // Only the adaptive modes use typed dimensions, so the width and height inputs are
            // hidden for a fixed banner.
            adaptiveGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.is_fix_banner) {
                        customEdit.setVisibility(View.GONE);
                        adaptiveType = 1;
                    } else if (checkedId == R.id.is_anchored_adaptive_banner) {
                        customEdit.setVisibility(View.VISIBLE);
                        adaptiveType = 2;
                    } else if (checkedId == R.id.is_inline_adaptive_banner) {
                        customEdit.setVisibility(View.VISIBLE);
                        adaptiveType = 3;
                    }
                }
            });
        } else {
            bannerSizeSelect.setVisibility(View.GONE);
        }

    }

    public final void initSlotInfo() {
        adapter = new SlotListAdapter(this);
        callbackList.setAdapter(adapter);
        View slotInfoView = LayoutInflater.from(this).inflate(R.layout.tt_slot_info_layout, callbackList, false);
        slotIdText = slotInfoView.findViewById(R.id.slot_id);
        biddingText = slotInfoView.findViewById(R.id.bidding_ad);
        adTypeText = slotInfoView.findViewById(R.id.ad_type);
        adnIcon = slotInfoView.findViewById(R.id.adn_icon);
        adnTypeText = slotInfoView.findViewById(R.id.adn_type);
        bannerSizeSelect = slotInfoView.findViewById(R.id.banner_size_select);
        bannerGroup = slotInfoView.findViewById(R.id.banner_group);
        adaptiveGroup = slotInfoView.findViewById(R.id.is_adaptive_type);
        customEdit = slotInfoView.findViewById(R.id.custom_edit);
        widthInput = slotInfoView.findViewById(R.id.banner_width);
        heightInput = slotInfoView.findViewById(R.id.banner_height);
        spaceTop = slotInfoView.findViewById(R.id.space_top);
        spaceBottom = slotInfoView.findViewById(R.id.space_bottom);
        adLoadTitle = slotInfoView.findViewById(R.id.ad_load_title);
        adLoadDesc = slotInfoView.findViewById(R.id.ad_load_desc);
        adLoadButton = slotInfoView.findViewById(R.id.ad_load_btn);
        progressBar = slotInfoView.findViewById(R.id.progress_bar);
        progressText = slotInfoView.findViewById(R.id.progress_text);

        bannerContainer = slotInfoView.findViewById(R.id.banner_container);
        feedContainer = slotInfoView.findViewById(R.id.feed_container);
        drawContainer = slotInfoView.findViewById(R.id.draw_container);
        // Starts in the idle state: title, description and button shown, progress hidden.
        resetLoadViews();
        callbackList.addHeaderView(slotInfoView);
        adapter.setData(SlotInfoFactory.getCallbackItems(waterfallConfig.getAdType()));
        if (waterfallConfig.isBidding()) {
            // A bidding type of 1 is labelled client bidding and any other value server bidding;
            // non-bidding slots hide the label.
            if (waterfallConfig.getBiddingType() == 1) {
                biddingText.setText("client bidding");
            } else {
                biddingText.setText("server bidding");
            }
            biddingText.setVisibility(View.VISIBLE);
        } else {
            biddingText.setVisibility(View.GONE);
        }
        slotIdText.setText(waterfallConfig.getSlotId());
        adTypeText.setText(AdTypeUtils.getAdTypeName(waterfallConfig.getAdType()));
        // A resource id of 0 or less leaves whatever icon the layout already shows.
        if (waterfallConfig.getAdnIconRes() > 0) {
            adnIcon.setImageResource(waterfallConfig.getAdnIconRes());
        }
        adnTypeText.setText(waterfallConfig.getAdnName());
    }

    /**
     * 加载广告
     */
    public final void loadAd() {
        // Cleared first so the list shows only this attempt's callbacks, even when the size checks
        // below stop the load.
        adapter.clear();
        // Non-banner types leave this null, and the loader receives null.
        PAGBannerSize bannerSize = null;
        if (waterfallConfig.getAdType() == AdTypeUtils.BANNER) {
            if (adaptiveType == 1) {
//        固定尺寸
                bannerSize = this.bannerSize;
            } else if (adaptiveType == 2) {
//        锚定自适应
                int width = 0;
                // An empty or non-numeric width throws here and leaves width at 0, which stops the
                // load with a toast; e.g. "360" gives the current-orientation anchored size for
                // width 360, with a backup taken from the selected fixed size.
                try {
                    width = Integer.parseInt(widthInput.getText().toString());
                } catch (Throwable ignored) {
                }
                if (width != 0) {
                    bannerSize = PAGBannerSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, width);
                    applyBackupSize(bannerSize, this.bannerSize);
                } else {
                    ToastUtils.show(this, "width is invalid");
                    return;
                }
            } else {
//        内嵌自适应
                int width = 0;
                // Any adaptiveType other than 1 or 2 reaches this inline branch.
                int height = 0;
                // Both values parse in one block, so a failed width skips the height parse; e.g.
                // width "300" with an empty height keeps 300 and height 0, giving the
                // current-orientation inline size, while "300" and "250" give an explicit 300 by
                // 250 inline size.
                try {
                    width = Integer.parseInt(widthInput.getText().toString());
                    height = Integer.parseInt(heightInput.getText().toString());
                } catch (Throwable ignored) {
                }
                if (width != 0) {
                    if (height == 0) {
                        bannerSize = PAGBannerSize.getCurrentOrientationInlineAdaptiveBannerAdSize(this, width);
                    } else {
                        bannerSize = PAGBannerSize.getInlineAdaptiveBannerAdSize(width, height);
                    }
                    applyBackupSize(bannerSize, this.bannerSize);
                } else {
                    ToastUtils.show(this, "width or height is invalid");
                    return;
                }
            }
        }
        // Views from a previous ad are removed before the new loader is created; the splash
        // container is not cleared here.
        clearAdContainers();
        loadedAd = AdLoaderFactory.create(waterfallConfig);
        // If the factory returns null the loading views are never shown, so the button stays
        // available.
        if (loadedAd != null) {
            showLoadingViews();
            // This activity is the listener, so onLoadResult later hides the progress views again.
            loadedAd.load(this, waterfallConfig, bannerSize, this);
        }
    }

    /**
     * Sets a fallback on an adaptive size from the user's fixed choice: 300x250 and 728x90 map to
     * their own backups, and anything else, including 320x50, maps to 320x50. The comparisons are
     * by reference, which matches because bannerSize is only ever assigned the PAGBannerSize
     * constants.
     */
    public final void applyBackupSize(PAGBannerSize bannerSize, PAGBannerSize backup) {
        if (backup == PAGBannerSize.BANNER_W_300_H_250) {
            bannerSize.setBackupSize(PAGBannerSize.BackupSize.BANNER_300_250);
        } else if (backup == PAGBannerSize.BANNER_W_728_H_90) {
            bannerSize.setBackupSize(PAGBannerSize.BackupSize.BANNER_728_90);
        } else {
            bannerSize.setBackupSize(PAGBannerSize.BackupSize.BANNER_320_50);
        }
    }

    public final void clearAdContainers() {
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
        if (feedContainer != null) {
            feedContainer.removeAllViews();
        }
        if (drawContainer != null) {
            drawContainer.removeAllViews();
        }
    }

    public final void bindLoadButton() {
        adLoadButton.setOnClickListener(this);
    }

    /**
     * Shows the loaded ad after returning the controls to their "Load Ad" state. Types other than
     * 1, 3, 5, 7 and 8 show nothing.
     */
    public final void showLoadedAd() {
        if (loadedAd == null) {
            ToastUtils.show(this, "The ad is empty, please try again");
            return;
        }
        // Resetting before the show means the button's next tap loads a new ad.
        adLoaded = false;
        adLoadTitle.setText("You haven't loaded any ads yet");
        adLoadDesc.setVisibility(View.VISIBLE);
        spaceTop.setVisibility(View.GONE);
        spaceBottom.setVisibility(View.GONE);
        adLoadButton.setText("Load Ad");
        switch (waterfallConfig.getAdType()) {
            case AdTypeUtils.BANNER:
                showBannerAd();
                break;
            case AdTypeUtils.FEED:
                showFeedAd();
                break;
            case AdTypeUtils.INTERSTITIAL:
                showFullscreenAd();
                break;
            case AdTypeUtils.REWARDED:
                showRewardedAd();
                break;
            case AdTypeUtils.SPLASH:
                showSplashAd();
                break;
        }
    }

    /**
     * Hides the idle controls so the button cannot be tapped again until onLoadResult restores
     * them.
     */
    public final void showLoadingViews() {
        adLoadTitle.setVisibility(View.GONE);
        adLoadDesc.setVisibility(View.GONE);
        adLoadButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);

    }

    public final void resetLoadViews() {
        adLoadTitle.setVisibility(View.VISIBLE);
        adLoadDesc.setVisibility(View.VISIBLE);
        adLoadButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ad_load_btn) {
            if (adLoaded) {
                //调用show
                showLoadedAd();
            } else {
                //加载广告
                loadAd();
            }
        }
    }

    @Override
    public void onLoadResult(String event, PAGErrorModel errorModel) {
        // Progress is hidden and the button restored in both outcomes before the texts are set for
        // the result.
        resetLoadViews();
        if (errorModel == null) {
            //加载成功
            adLoaded = true;
            adLoadTitle.setText("Your ad loaded successfully.");
            spaceTop.setVisibility(View.VISIBLE);
            spaceBottom.setVisibility(View.VISIBLE);
            adLoadDesc.setVisibility(View.GONE);
            adLoadButton.setText("Show Ad");
            // The config records status 2 here and 3 in the failure branch.
            waterfallConfig.setLoadStatus(2);
            adapter.addCallback(event);
        } else {
            // adLoaded stays false on failure, so the Reload tap runs loadAd again.
            adLoadDesc.setVisibility(View.VISIBLE);
            adLoadTitle.setText("Your ad loaded failed.");
            adLoadButton.setText("Reload");
            spaceTop.setVisibility(View.GONE);
            spaceBottom.setVisibility(View.GONE);
            waterfallConfig.setLoadStatus(3);
            adapter.addErrorCallback(event, errorModel);
        }
    }

    @Override
    public void onAdEvent(String event, PAGErrorModel errorModel) {
//     回调
        if ("onAdSkip".equals(event) || "onAdDismissed".equals(event)) {
            // Either event ends the splash display, so its container is hidden; the event is still
            // logged below.
            splashContainer.setVisibility(View.GONE);
        }
        // Events carrying an error go to the error log; otherwise the event is logged with the
        // loaded ad, and with no loaded ad it is logged as an error entry with a null error model.
        if (errorModel != null) {
            adapter.addErrorCallback(event, errorModel);
        } else if (loadedAd != null) {
            adapter.addAdCallback(event, loadedAd);
        } else {
            adapter.addErrorCallback(event, errorModel);
        }
    }

//  以下方法处理各种展示逻辑

//  banner展示
    public final void showBannerAd() {
        // The container is made visible before the ad is handed to it.
        bannerContainer.setVisibility(View.VISIBLE);
        loadedAd.show(this, bannerContainer);
    }

    public final void showFeedAd() {
        feedContainer.setVisibility(View.VISIBLE);
        loadedAd.show(this, feedContainer);
    }

    /**
     * Fullscreen and rewarded ads are shown without a container.
     */
    public final void showFullscreenAd() {
        loadedAd.show(this, null);
    }

    public final void showRewardedAd() {
        loadedAd.show(this, null);
    }

    public final void showSplashAd() {
        // Made visible here and hidden again by onAdEvent on skip or dismiss.
        splashContainer.setVisibility(View.VISIBLE);
        loadedAd.show(this, splashContainer);
    }

}
