/*
 * Wraps a mediated rewarded ad behind the PAGRewardedAd API, so apps load and show it as a regular
 * rewarded ad. loadAd runs on a background thread: it builds the slot, reporter, loader and
 * revenue info, then posts the load result to the main thread. show takes the loaded session from
 * the loader and attaches a callback to the adapter ad. That callback passes adapter events to the
 * app's listener and callback, and feeds the logging, stats, cache and reporter layers. Reward
 * delivery goes either straight to the app or through the reporter, which answers later on the
 * main thread.
 */
package com.bytedance.sdk.openadsdk.mediation.nativead;

import android.app.Activity;
import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import com.bytedance.sdk.openadsdk.api.model.PAGRevenueInfo;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionCallback;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest;
import com.bytedance.sdk.openadsdk.mediation.adapter.PAGMBaseAd;
import com.bytedance.sdk.openadsdk.mediation.adapter.PAGMErrorModel;
import com.bytedance.sdk.openadsdk.mediation.adapter.reward.PAGMRewardAd;
import com.bytedance.sdk.openadsdk.mediation.adapter.reward.PAGMRewardAdCallback;
import com.bytedance.sdk.openadsdk.mediation.adapter.reward.PAGMRewardItem;
import com.bytedance.sdk.openadsdk.mediation.common.AdError;
import com.bytedance.sdk.openadsdk.mediation.common.reward.RewardResult;
import com.bytedance.sdk.openadsdk.mediation.common.task.LoadListener;
import com.bytedance.sdk.openadsdk.mediation.core.cache.AdCache;
import com.bytedance.sdk.openadsdk.mediation.core.cache.AdCacheManager;
import com.bytedance.sdk.openadsdk.mediation.loader.base.RewardAdLoaderFactory;
import com.bytedance.sdk.openadsdk.mediation.core.loader.impl.RewardAdLoader;
import com.bytedance.sdk.openadsdk.mediation.core.loader.reward.RewardAdReporter;
import com.bytedance.sdk.openadsdk.mediation.core.log.AdLogger;
import com.bytedance.sdk.openadsdk.mediation.core.model.AdRevenueInfo;
import com.bytedance.sdk.openadsdk.mediation.core.model.AdSession;
import com.bytedance.sdk.openadsdk.mediation.core.model.AdSlot;
import com.bytedance.sdk.openadsdk.mediation.core.runtime.AdnRegistry;
import com.bytedance.sdk.openadsdk.mediation.core.runtime.ThreadManager;
import com.bytedance.sdk.openadsdk.mediation.core.thread.MainThreadExecutor;
import com.bytedance.sdk.openadsdk.mediation.track.event.AdEventReporter;
import com.bytedance.sdk.openadsdk.mediation.track.stats.AdStatsTracker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PangleRewardedAd extends PAGRewardedAd {

    /**
     * adLoader, adSlot, reporter and revenueInfo are assigned only inside loadAd's background
     * task, so they stay null until that task has run; calling loadAd again replaces all four.
     */
    RewardAdLoader adLoader;
    AdSlot adSlot;
    PAGRewardedAdInteractionListener adInteractionListener;
    RewardAdReporter reporter;
    AdRevenueInfo revenueInfo;
    PAGRewardedAdInteractionCallback adInteractionCallback;

    /**
     * Makes show a one-time call per instance: the first call flips it even if the show then
     * fails, so any later call is rejected as a duplicate.
     */
    private final AtomicBoolean showCalled = new AtomicBoolean(false);
    /**
     * Guards the full first-impression work in onAdShowed, so stats, cache marking and listener
     * notification happen once, however many times the adapter reports a show.
     */
    final AtomicBoolean showReported = new AtomicBoolean(false);
    /**
     * Separates the first click from repeats for logging only; listeners are still notified of
     * every click.
     */
    final AtomicBoolean clickReported = new AtomicBoolean(false);

    @Override
    public Object getExtraInfo(String key) {
        // A null map gives null for every key rather than an exception.
        Map<String, Object> extraInfo = getMediaExtraInfo();
        return extraInfo != null ? extraInfo.get(key) : null;
    }

    @Override
    public Map<String, Object> getMediaExtraInfo() {
        // Before loadAd has run, revenueInfo is null, so the call throws; the throw is logged and
        // an empty ArrayMap is returned instead.
        try {
            return revenueInfo.getMediaExtras();
        } catch (Throwable t) {
            AdLogger.logException(t);
            return new ArrayMap<>();
        }
    }

    @Override
    @Nullable
    public PAGRevenueInfo getPAGRevenueInfo() {
        try {
            return revenueInfo;
        } catch (Throwable t) {
            AdLogger.logException(t);
            return new AdRevenueInfo("Rewarded");
        }
    }

    @Override
    public boolean isReady() {
        try {
            // Returns false, with the throw logged, when called before loadAd has created the
            // loader.
            return adLoader.isReady();
        } catch (Throwable t) {
            AdLogger.logException(t);
            return false;
        }
    }

    @Override
    public void loss(Double winPriceCNY, String lossAdnName, String lossReason) { }

    @Override
    public void setAdInteractionCallback(PAGRewardedAdInteractionCallback adInteractionCallback) {
        this.adInteractionCallback = adInteractionCallback;
    }

    @Override
    public void setAdInteractionListener(PAGRewardedAdInteractionListener adInteractionListener) {
        this.adInteractionListener = adInteractionListener;
    }

    @Override
    public void show(@Nullable Activity activity) {
        // Delegates with no extras map, so both show overloads share the one-shot guard and the
        // whole show path.
        show(activity, null);
    }

    @Override
    public void win(Double winCNYPrice) { }

    @Override
    public void show(@Nullable final Activity activity, Map<String, Object> map) {
        try {
            // compareAndSet makes the check and the flip one atomic step, so two racing calls
            // cannot both get past this point.
            if (!showCalled.compareAndSet(false, true)) {
                AdLogger.logDuplicateShow(adSlot);
                AdLogger.logFailure(null, adSlot, new AdError(41008, "Please do not call ad display repeatedly"));
                if (adInteractionCallback != null) {
                    adInteractionCallback.onAdShowFailed(new PAGErrorModel(41008, "Please do not call ad display repeatedly"));
                }
                return;
            }
            // The loader is marked as showing before the session is taken, and stays marked even
            // when one of the checks below returns early.
            adLoader.setShowing(true);

            // A null session means there is nothing loaded to show, and the app's callback gets
            // error 40052.
            final AdSession session = adLoader.takeSession(false);
            if (session == null) {
                if (adInteractionCallback != null) {
                    adInteractionCallback.onAdShowFailed(new PAGErrorModel(40052, AdError.messageFor(40052)));
                }
                return;
            }

            PAGMBaseAd baseAd = session.getAd();
            // The session's ad must be a PAGMRewardAd, because the cast and callback wiring below
            // need its pagmRewardAdCallback field and showAd method.
            if (!(baseAd instanceof PAGMRewardAd)) {
                AdLogger.logFailure(null, adSlot, new AdError(41009, "advertising failed, wrong ad type"));
                if (adInteractionCallback != null) {
                    adInteractionCallback.onAdShowFailed(new PAGErrorModel(41009, "advertising failed, wrong ad type"));
                }
                return;
            }
            // The caller's extras are bound to the session and the session is cached before the
            // adapter is asked to show, so both steps are in place before any event arrives.
            session.bindExtras(map);
            AdCache.getInstance().cache(session);
            AdLogger.logSessionStart(session, adSlot, false);
            PAGMRewardAd pagmRewardAd = (PAGMRewardAd) baseAd;
            // The callback is assigned before showAd runs, so events that the adapter fires during
            // showAd already reach this code.
            pagmRewardAd.pagmRewardAdCallback = new PAGMRewardAdCallback() {
                @Override
                public void onAdClicked() {
                    // The first click logs with a repeat flag of false and later clicks with true,
                    // e.g. two clicks log false, then true.
                    if (clickReported.compareAndSet(false, true)) {
                        AdLogger.logClick(session, adSlot, false);
                    } else {
                        AdLogger.logClick(session, adSlot, true);
                    }
                    if (adInteractionListener != null) {
                        adInteractionListener.onAdClicked();
                    }
                    if (adInteractionCallback != null) {
                        adInteractionCallback.onAdClicked();
                    }
                }

                @Override
                public void onAdDismissed() {
                    // Order on dismiss: dismiss event, app listener, app callback, then the
                    // reporter's close report, and last the session is released from the cache
                    // manager.
                    AdEventReporter.reportDismiss(session);
                    if (adInteractionListener != null) {
                        adInteractionListener.onAdDismissed();
                    }
                    if (adInteractionCallback != null) {
                        adInteractionCallback.onAdDismissed();
                    }
                    reporter.reportClose();
                    AdCacheManager.getInstance().release(session);
                }

                @Override
                public void onAdReturnRevenue(HashMap<String, String> revenue) {
                    // The adapter's revenue map updates revenueInfo first, so getShowEcpm and
                    // getMediaExtraInfo reflect the new values when the app is told.
                    revenueInfo.updateRevenue(revenue);
                    if (adInteractionCallback != null) {
                        adInteractionCallback.onAdReturnRevenue(revenueInfo.getShowEcpm());
                    }
                }

                @Override
                public void onAdShowFailed(@NonNull PAGMErrorModel errorModel) {
                    // The adapter error's code and message are copied into a PAGErrorModel; only
                    // the callback is notified, because the listener has no show-failure method.
                    if (adInteractionCallback != null) {
                        adInteractionCallback.onAdShowFailed(new PAGErrorModel(errorModel.getErrorCode(), errorModel.getErrorMessage()));
                    }
                }

                @Override
                public void onAdShowed() {
                    // The session is marked shown on every report, including duplicates.
                    session.setShown(true);
                    if (showReported.compareAndSet(false, true)) {
                        AdLogger.logShow(session, adSlot, false);
                        AdStatsTracker.getInstance().recordShow(adSlot.getAdUnitId());
                        AdStatsTracker.getInstance().recordImpression(adSlot.getAdUnitId());

                        // The reporter callback is set before reportShow, so a result the reporter
                        // produces can be delivered. Each result is posted to the main thread and
                        // runs onRewardResult and then reportRewardFailure, in that order.
                        if (reporter.isEnabled()) {
                            reporter.setCallback(new RewardAdReporter.RewardReportCallback() {
                                @Override
                                public void onResult(final RewardResult result) {
                                    MainThreadExecutor.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onRewardResult(result);
                                            reportRewardFailure(result, session);
                                        }
                                    });
                                }
                            });
                            reporter.reportShow(adSlot, session);
                        }
                        AdCache.getInstance().markShown(session);
                        AdEventReporter.reportShow(session, false);
                        if (adInteractionListener != null) {
                            adInteractionListener.onAdShowed();
                        }
                        if (adInteractionCallback != null) {
                            adInteractionCallback.onAdShowed();
                        }
                    } else {
                        AdLogger.logShow(session, adSlot, true);
                        AdEventReporter.reportShow(session, true);
                    }
                }

                @Override
                public void onUserEarnedReward(@NonNull PAGMRewardItem rewardItem) {
                    // When the reporter is enabled, the app is not told here; the reward reaches
                    // it later through the RewardReportCallback set in onAdShowed. Otherwise the
                    // adapter's amount and name go straight to the listener and callback, and
                    // reportRewardFailure is logged with a null result, so its reason and code
                    // stay 0.
                    if (reporter.isEnabled()) {
                        reporter.reportReward();
                    } else {
                        if (adInteractionListener != null) {
                            adInteractionListener.onUserEarnedReward(new PAGRewardItem(rewardItem.getRewardAmount(), rewardItem.getRewardName()));
                        }
                        if (adInteractionCallback != null) {
                            adInteractionCallback.onUserEarnedReward(new PAGRewardItem(rewardItem.getRewardAmount(), rewardItem.getRewardName()));
                        }
                        reportRewardFailure(null, session);
                    }
                }

                @Override
                public void onUserEarnedRewardFail(@NonNull PAGMErrorModel errorModel) {
                    // Adapter-side reward failures are forwarded as they are and never go through
                    // the reporter.
                    if (adInteractionListener != null) {
                        adInteractionListener.onUserEarnedRewardFail(errorModel.getErrorCode(), errorModel.getErrorMessage());
                    }
                    if (adInteractionCallback != null) {
                        adInteractionCallback.onUserEarnedRewardFail(new PAGErrorModel(errorModel.getErrorCode(), errorModel.getErrorMessage()));
                    }
                }
            };
            // The session is attached to revenueInfo before showAd runs, so it is in place before
            // any event the adapter fires.
            revenueInfo.setSession(session);
            try {
                // A throw from the adapter is logged and reported to the callback as 41011, and
                // tracking below still runs.
                pagmRewardAd.showAd(activity, map);
            } catch (Throwable throwable) {
                AdLogger.logShowError(session, adSlot, new AdError(41011, AdError.messageFor(41011)));
                if (adInteractionCallback != null) {
                    adInteractionCallback.onAdShowFailed(new PAGErrorModel(41011, AdError.messageFor(41011)));
                }
            }
            // The session is tracked after showAd whether the adapter returned normally or threw.
            AdCacheManager.getInstance().track(session);
        } catch (Throwable throwable) {
            // Any other throw from the show path is only logged, so show never throws to the
            // caller.
            AdLogger.logException(throwable);
        }
    }

    public void loadAd(final PAGRewardedRequest request, final String adUnitId, final PAGRewardedAdLoadListener listener) {
        // The work runs inside a LoadListener submitted to ThreadManager, and the app's listener
        // is always called through MainThreadExecutor.post, never on the worker thread.
        ThreadManager.getInstance().submit(new LoadListener() {
            @Override
            public void onReady() {
                // A region block ends the load with 41007 before any loader is created, so isReady
                // stays false and getMediaExtraInfo returns an empty map.
                if (AdnRegistry.getInstance().getConfig().isRegionBlocked()) {
                    MainThreadExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onError(41007, "Pangle Mediation can't serve ad requests from current region");
                            }
                        }
                    });
                } else {
                    adSlot = new AdSlot(request, adUnitId, 7);
                    reporter = new RewardAdReporter(adSlot.getSlotId());
                    adLoader = RewardAdLoader.create(new RewardAdLoaderFactory(), adSlot);
                    // revenueInfo wraps the new loader, which is why it has to be created after
                    // RewardAdLoader.create.
                    revenueInfo = new AdRevenueInfo(adLoader, "Rewarded");
                    adLoader.load(new RewardAdLoader.AdLoadCallback() {
                        @Override
                        public void onError(@NonNull final AdError error) {
                            if (listener != null) {
                                MainThreadExecutor.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onError(error.code, error.message);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            if (listener != null) {
                                MainThreadExecutor.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The app receives this same instance, which is then the
                                        // one to show.
                                        listener.onAdLoaded(PangleRewardedAd.this);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    final void onRewardResult(RewardResult result) {
        // A successful result's amount is cast to int, which truncates toward zero: 2.9 becomes 2.
        if (result.isSuccess()) {
            if (adInteractionListener != null) {
                adInteractionListener.onUserEarnedReward(new PAGRewardItem((int) result.getRewardAmount(), result.getRewardName()));
            }
            if (adInteractionCallback != null) {
                adInteractionCallback.onUserEarnedReward(new PAGRewardItem((int) result.getRewardAmount(), result.getRewardName()));
            }
        } else {
            // Both fields default to 0 and an empty message when extras are missing or unreadable.
            int errorCode = 0;
            String errorMsg = "";
            Map<String, Object> extras = result.getExtras();
            if (extras != null) {
                try {
                    // The code is parsed from the text of the value, so an Integer 5 or a String
                    // "5" both give 5. A missing key becomes "null" and fails to parse, so both
                    // code and message stay at their defaults. A key that parses with no errorMsg
                    // key gives a message of "null".
                    errorCode = Integer.parseInt(String.valueOf(extras.get("errorCode")));
                    errorMsg = String.valueOf(extras.get("errorMsg"));
                } catch (Exception e) {
                    // Ignoring exception
                }
            }
            if (adInteractionListener != null) {
                adInteractionListener.onUserEarnedRewardFail(errorCode, errorMsg);
            }
            if (adInteractionCallback != null) {
                adInteractionCallback.onUserEarnedRewardFail(new PAGErrorModel(errorCode, errorMsg));
            }
        }
    }

    final void reportRewardFailure(RewardResult result, AdSession session) {
        // Runs after every reporter result, success or not, and after each direct reward, and
        // always logs a show failure carrying the values read here.
        int failReason = 0;
        int errorCode = 0;
        String errorMsg = "";
        if (result != null) {
            Map<String, Object> extras = result.getExtras();
            if (extras != null) {
                // Unlike onRewardResult, the values are cast directly, so reason and errorCode are
                // read only when stored as Integer objects. A missing key keeps the default 0, and
                // a missing errorMsg leaves the message null.
                Integer reason = (Integer) extras.get("reason");
                failReason = reason != null ? reason : failReason;
                Integer code = (Integer) extras.get("errorCode");
                errorCode = code != null ? code : errorCode;
                errorMsg = (String) extras.get("errorMsg");
            }
        }
        AdLogger.logShowFailure(session, adSlot, failReason, new AdError(errorCode, errorMsg));
    }
}
