/*
 * Exposes a mediated native ad through the PAGNativeAd interface. loadAd hands a LoadTask to
 * ThreadManager, and the task fills adSlot, loader and revenueInfo; LoadCallback may build the
 * session and ad data at once when the remote flag newNativeAdEnabled is on. With the flag off,
 * getNativeAdData creates the session lazily, so it has to be called before
 * registerViewForInteraction. Registration rejects repeat calls, a missing session and a wrong ad
 * type, then installs an adapter callback that logs, tracks and forwards show, click, revenue and
 * dismiss events to the app. Most public methods catch every Throwable and log it rather than
 * throw.
 */
package com.bytedance.sdk.openadsdk.mediation.nativead;

import android.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import com.bytedance.sdk.openadsdk.api.model.PAGRevenueInfo;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdData;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdInteractionCallback;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdLoadListener;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeRequest;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGViewBinder;
import com.bytedance.sdk.openadsdk.mediation.internal.manager.ThreadManager;
import com.bytedance.sdk.openadsdk.mediation.internal.load.loader.RewardAdLoader;
import com.bytedance.sdk.openadsdk.mediation.internal.log.AdLogger;
import com.bytedance.sdk.openadsdk.mediation.internal.cache.AdCache;
import com.bytedance.sdk.openadsdk.mediation.internal.cache.AdCacheManager;
import com.bytedance.sdk.openadsdk.mediation.internal.model.AdRevenueInfo;
import com.bytedance.sdk.openadsdk.mediation.internal.model.AdSession;
import com.bytedance.sdk.openadsdk.mediation.internal.model.AdSlot;
import com.bytedance.sdk.openadsdk.mediation.internal.model.NativeAdWrapper;
import com.bytedance.sdk.openadsdk.mediation.adapter.PAGMBaseAd;
import com.bytedance.sdk.openadsdk.mediation.adapter.PAGMErrorModel;
import com.bytedance.sdk.openadsdk.mediation.adapter.feed.PAGMNativeAd;
import com.bytedance.sdk.openadsdk.mediation.adapter.feed.PAGMNativeAdCallback;
import com.bytedance.sdk.openadsdk.mediation.adapter.feed.PAGMViewBinder;
import com.bytedance.sdk.openadsdk.mediation.support.AdContext;
import com.bytedance.sdk.openadsdk.mediation.support.stats.AdStatsTracker;
import com.bytedance.sdk.openadsdk.mediation.support.event.AdEventReporter;
import com.bytedance.sdk.openadsdk.mediation.common.AdError;
import com.bytedance.sdk.openadsdk.mediation.settings.config.FlagReader;
import com.bytedance.sdk.openadsdk.mediation.settings.SdkContext;
import com.bytedance.sdk.openadsdk.mediation.settings.SdkSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediationNativeAd extends PAGNativeAd {

    /**
     * Null until LoadTask.onStart runs, and stays null in a blocked region; calls on it then throw
     * and land in the calling method's catch block.
     */
    RewardAdLoader loader;
    /**
     * Volatile so the unlocked first read in getNativeAdData sees a wrapper that another thread
     * published inside the synchronized block.
     */
    volatile NativeAdWrapper adData;
    /**
     * Created in LoadCallback.onLoaded when the flag is on, otherwise in getNativeAdData;
     * registerViewForInteraction fails with 40052 while it is null.
     */
    AdSession session;
    AdSlot adSlot;
    AdRevenueInfo revenueInfo;

    /**
     * Each of these three flips from false to true once through compareAndSet: displayed rejects a
     * second registration with 41008, while showed and clicked separate the first event from
     * repeats, which are logged with the repeat flag set.
     */
    private final AtomicBoolean displayed = new AtomicBoolean(false);
    private final AtomicBoolean showed = new AtomicBoolean(false);
    private final AtomicBoolean clicked = new AtomicBoolean(false);
    /**
     * Set only by readNewAdFlag after a load succeeds; stays false when any settings layer is
     * missing.
     */
    boolean newNativeAdEnabled = false;

    /**
     * Kept after a registration succeeds so unregisterView can reach the adapter ad; without it
     * unregisterView does nothing.
     */
    private PAGMNativeAd pagmNativeAd;

    @Override
    public Object getExtraInfo(String key) {
        Map<String, Object> extras = getMediaExtraInfo();
        // Returns null both for an absent key and when the extras map is null.
        return extras != null ? extras.get(key) : null;
    }

    @Override
    public Map<String, Object> getMediaExtraInfo() {
        // Before loading, or in a blocked region, revenueInfo is null; the resulting exception
        // yields an empty map instead.
        try {
            return revenueInfo.getMediaExtras();
        } catch (Throwable throwable) {
            AdLogger.logException(throwable);
            return new ArrayMap<>();
        }
    }

    @Override
    public PAGNativeAdData getNativeAdData() {
        // With the flag on, the wrapper was built at load time and is returned as is, which is
        // null if loading has not finished or no listener was set.
        if (newNativeAdEnabled) {
            return adData;
        }

        try {
            // Double-checked locking: the volatile field is read once, the lock is taken only when
            // it is null, and the recheck inside keeps two threads from creating two sessions.
            NativeAdWrapper data = adData;
            if (data == null) {
                synchronized (this) {
                    if (adData == null) {
                        session = loader.createSession(true);
                        adData = new NativeAdWrapper(AdContext.getInstance(), session);
                    }
                }
                return adData;
            }

            return data;
        } catch (Throwable throwable) {
            AdLogger.logException(throwable);
            // This fallback wrapper is not stored in adData, so the next call tries to create the
            // session again.
            return new NativeAdWrapper(AdContext.getInstance(), session);
        }
    }

    @Nullable
    @Override
    public PAGRevenueInfo getPAGRevenueInfo() {
        try {
            // Returns null while loading has not yet set revenueInfo.
            return revenueInfo;
        } catch (Throwable throwable) {
            AdLogger.logException(throwable);
            return new AdRevenueInfo("Native");
        }
    }

    @Override
    public void loss(Double winPriceCNY, String lossAdnName, String lossReason) {

    }

    @Override
    public boolean isReady() {
        try {
            // With the flag on, readiness comes from the session made at load time, which is false
            // before it exists; with the flag off it comes from the loader, because the session
            // may not be created yet.
            if (newNativeAdEnabled) {
                if (session == null) {
                    return false;
                }
                return session.isReady();
            }
            return loader.isLoaded();
        } catch (Throwable throwable) {
            AdLogger.logException(throwable);
            return false;
        }
    }

    @Override
    public void registerViewForInteraction(@NonNull ViewGroup viewGroup, @NonNull List<View> clickViews, @Nullable List<View> creativeViews, @Nullable View logoView, PAGNativeAdInteractionListener interactionListener) {

    }

    @Override
    public void showPrivacyActivity() {

    }

    @Override
    public void unregisterView() {
        try {
            if (pagmNativeAd != null) {
                pagmNativeAd.unregisterView();
            }
        } catch (Throwable throwable) {
            AdLogger.logException(throwable);
        }
    }

    @Override
    public void win(Double winCNYPrice) {

    }

    @Override
    public void registerViewForInteraction(@NonNull PAGViewBinder viewBinder, @NonNull List<View> clickViews, PAGNativeAdInteractionCallback interactionCallback) {
        try {
            // Only the first call gets past here; later calls log a show start and a 41008 error
            // and report the failure to the callback without reaching the adapter.
            if (!this.displayed.compareAndSet(false, true)) {
                AdLogger.logAdShowStart(this.adSlot);
                AdLogger.logShowError((List) null, this.adSlot, new AdError(41008, "Please do not call ad display repeatedly"));
                if (interactionCallback != null) {
                    interactionCallback.onAdShowFailed(new PAGErrorModel(41008, "Please do not call ad display repeatedly"));
                }
                return;
            }

            // The loader is told the show was called before the checks below, so this stays set
            // even when registration then fails.
            loader.setShowCalled(true);
            AdLogger.logAdShowStart(this.adSlot);

            // Without the flag, the session exists only after getNativeAdData was called, so
            // skipping that call ends here with 40052.
            if (this.session == null) {
                AdLogger.logShowError((List) null, this.adSlot, new AdError(40052, AdError.messageFor(40052)));
                if (interactionCallback != null) {
                    interactionCallback.onAdShowFailed(new PAGErrorModel(40052, AdError.messageFor(40052)));
                }

                return;
            }

            PAGMBaseAd baseAd = this.session.getAd();
            // A session holding any other kind of adapter ad fails with 41009.
            if (!(baseAd instanceof PAGMNativeAd)) {
                AdLogger.logShowError((List) null, this.adSlot, new AdError(41009, "advertising failed, wrong ad type"));
                if (interactionCallback != null) {
                    interactionCallback.onAdShowFailed(new PAGErrorModel(41009, "advertising failed, wrong ad type"));
                }

                return;
            }

            // The session is cached and the show attempt logged before the adapter callback is
            // installed.
            AdCache.getInstance().put(this.session);
            AdLogger.logAdShow(this.session, this.adSlot, false);

            pagmNativeAd = (PAGMNativeAd) baseAd;
            // The callback is assigned before the adapter's registerViewForInteraction, so events
            // raised during registration already reach it.
            pagmNativeAd.pagmNativeAdCallback = new PAGMNativeAdCallback() {
                @Override
                public void onAdDismissed() {
                    AdEventReporter.reportDismiss(session, viewBinder);
                    if (interactionCallback != null) {
                        interactionCallback.onAdDismissed();
                    }
                }

                @Override
                public void onAdClicked() {
                    // The first click is logged with the repeat flag false and later ones with it
                    // true, but every click is forwarded to the app.
                    if (clicked.compareAndSet(false, true)) {
                        AdLogger.logAdClick(session, adSlot, false);
                    } else {
                        AdLogger.logAdClick(session, adSlot, true);
                    }

                    if (interactionCallback != null) {
                        interactionCallback.onAdClicked();
                    }
                }

                @Override
                public void onAdReturnRevenue(HashMap<String, String> revenue) {
                    // The revenue map is applied to revenueInfo first, so the eCPM passed to the
                    // app reflects this report.
                    revenueInfo.updateRevenue(revenue);
                    if (interactionCallback != null) {
                        interactionCallback.onAdReturnRevenue(revenueInfo.getShowEcpm());
                    }
                }

                @Override
                public void onAdShowFailed(@NonNull PAGMErrorModel error) {
                    if (interactionCallback != null) {
                        interactionCallback.onAdShowFailed(new PAGErrorModel(error.getErrorCode(), error.getErrorMessage()));
                    }
                }

                @Override
                public void onAdShowed() {
                    // The session is marked shown on every call; statistics, cache marking, slot
                    // recording and the app callback happen only for the first show, and repeats
                    // are only logged and reported.
                    session.setShown(true);
                    if (showed.compareAndSet(false, true)) {
                        AdLogger.logAdShowed(session, adSlot, false);
                        AdStatsTracker.getInstance().recordShow(adSlot.getSlotId());
                        AdStatsTracker.getInstance().recordImpression(adSlot.getSlotId());
                        AdCache.getInstance().markShowed(session);
                        AdCacheManager.getInstance().recordAdSlot(adSlot);
                        AdEventReporter.reportShow(session, false, viewBinder);
                        if (interactionCallback != null) {
                            interactionCallback.onAdShowed();
                        }
                    } else {
                        AdLogger.logAdShowed(session, adSlot, true);
                        AdEventReporter.reportShow(session, true, viewBinder);
                    }
                }
            };
            // With the flag on, LoadCallback.onLoaded already bound the session to revenueInfo.
            if (!newNativeAdEnabled) {
                revenueInfo.bindSession(session);
            }
            // A failure inside the adapter's registration is logged as 41011 against the session
            // and passed to the app callback.
            try {
                // A null viewBinder reaches the adapter as a null mediation binder.
                pagmNativeAd.registerViewForInteraction(toMediationBinder(viewBinder), clickViews);
            } catch (Throwable throwable) {
                AdError error = new AdError(41011, AdError.messageFor(41011));
                AdLogger.logSessionShowError(session, this.adSlot, error);
                if (interactionCallback != null) {
                    interactionCallback.onAdShowFailed(new PAGErrorModel(41011, AdError.messageFor(41011)));
                }
            }

        } catch (Throwable throwable) {
            // Any other failure, such as a null loader, is only logged, and the app callback is
            // not told.
            AdLogger.logException(throwable);
        }
    }

    public void loadAd(PAGNativeRequest request, String adUnitId, PAGNativeAdLoadListener adLoadListener) {
        // Returns at once; LoadTask.onStart, run by ThreadManager, does the loading, and results
        // reach the listener through main-thread posts.
        ThreadManager.getInstance().execute(new LoadTask(this, adLoadListener, request, adUnitId));
    }

    private static PAGMViewBinder toMediationBinder(PAGViewBinder viewBinder) {
        // Each view field of PAGViewBinder is copied to the matching builder field, along with its
        // extras map, and the container becomes the builder's root.
        if (viewBinder != null) {
            PAGMViewBinder.Builder builder = new PAGMViewBinder.Builder(viewBinder.containerViewGroup);
            builder.titleId(viewBinder.titleTextView)
                    .callToActionId(viewBinder.callToActionButtonView)
                    .descriptionTextId(viewBinder.descriptionTextView)
                    .mediaViewIdId(viewBinder.mediaContentViewGroup)
                    .iconImageId(viewBinder.iconImageView)
                    .logoLayoutId(viewBinder.logoViewGroup)
                    .dislikeViewId(viewBinder.dislikeView)
                    .addExtras(viewBinder.extras);
            return builder.build();
        }
        return null;
    }

    // Reads the remote switch that decides whether the native ad data is built right after loading.
    final void readNewAdFlag() {
        // Each missing layer returns early and leaves the flag at its current value.
        SdkContext sdkContext = SdkContext.getInstance();
        if (sdkContext == null) {
            return;
        }
        SdkSettings settings = sdkContext.getSettings();
        if (settings == null) {
            return;
        }
        FlagReader configFlags = settings.getFlagReader();
        if (configFlags == null) {
            return;
        }
        // The flag is false when the key is absent.
        newNativeAdEnabled = configFlags.getBoolean("pagm_new_native_ad", false);
    }
}
