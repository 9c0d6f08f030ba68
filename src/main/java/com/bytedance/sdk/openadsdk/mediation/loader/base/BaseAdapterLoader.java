/*
 * Runs one ad-network load attempt for a mediation request and turns its outcome into listener
 * calls. startLoad passes the request through prepareAdapter's gates: times limit, interval limit,
 * error-code interceptor, adapter creation, cache lookup and a per-slot loading flag. It then arms
 * an optional timeout on the main-thread handler. Subclasses implement doLoad, and load hands it a
 * LoadCallback that cancels the timeout, applies media pricing and eCPM floors, caches or reports
 * the fill, and clears the per-slot loading flag. Static helpers build the Bundles given to
 * adapters and request bidding tokens.
 */
package com.bytedance.sdk.openadsdk.mediation.loader.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.sdk.component.thread.NamedRunnable;
import com.bytedance.sdk.openadsdk.mediation.adapter.PAGMAdConfiguration;
import com.bytedance.sdk.openadsdk.mediation.adapter.PAGMAdapter;
import com.bytedance.sdk.openadsdk.mediation.adapter.PAGMBaseAd;
import com.bytedance.sdk.openadsdk.mediation.adapter.PAGMErrorModel;
import com.bytedance.sdk.openadsdk.mediation.adapter.rtb.PAGMRtbCallback;
import com.bytedance.sdk.openadsdk.mediation.adapter.rtb.PAGMRtbConfiguration;
import com.bytedance.sdk.openadsdk.mediation.config.SdkConfigManager;
import com.bytedance.sdk.openadsdk.mediation.config.limit.ErrorCodeInterceptor;
import com.bytedance.sdk.openadsdk.mediation.config.limit.IntervalRecord;
import com.bytedance.sdk.openadsdk.mediation.config.limit.RequestIntervalLimiter;
import com.bytedance.sdk.openadsdk.mediation.config.limit.RequestTimesLimiter;
import com.bytedance.sdk.openadsdk.mediation.config.setting.AdSettings;
import com.bytedance.sdk.openadsdk.mediation.config.setting.AdnJsonConfig;
import com.bytedance.sdk.openadsdk.mediation.core.cache.AdCache;
import com.bytedance.sdk.openadsdk.mediation.core.manager.AdnRegistry;
import com.bytedance.sdk.openadsdk.mediation.core.model.AdLoadResult;
import com.bytedance.sdk.openadsdk.mediation.core.model.AdSession;
import com.bytedance.sdk.openadsdk.mediation.core.model.AdSlot;
import com.bytedance.sdk.openadsdk.mediation.core.model.AdWrapper;
import com.bytedance.sdk.openadsdk.mediation.core.model.AdnSlot;
import com.bytedance.sdk.openadsdk.mediation.core.model.MediationRequest;
import com.bytedance.sdk.openadsdk.mediation.core.report.AdLogger;
import com.bytedance.sdk.openadsdk.mediation.core.state.LoadingRegistry;
import com.bytedance.sdk.openadsdk.mediation.core.thread.MainThreadExecutor;
import com.bytedance.sdk.openadsdk.mediation.core.util.MediationConstants;
import com.bytedance.sdk.openadsdk.mediation.core.util.MediationLog;
import com.bytedance.sdk.openadsdk.mediation.core.util.PriceUtil;
import com.bytedance.sdk.openadsdk.mediation.core.util.RequestIdUtil;
import com.bytedance.sdk.openadsdk.mediation.core.util.price.PriceInfo;
import com.bytedance.sdk.openadsdk.mediation.error.AdError;
import com.bytedance.sdk.openadsdk.mediation.error.limit.ErrorInterceptError;
import com.bytedance.sdk.openadsdk.mediation.error.limit.IntervalLimitError;
import com.bytedance.sdk.openadsdk.mediation.error.limit.TimesLimitError;
import com.bytedance.sdk.openadsdk.mediation.log.SdkLog;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Generic over an adapter configuration type. Subclasses supply doLoad and report outcomes through
 * the LoadCallback they receive.
 */
public abstract class BaseAdapterLoader<T extends PAGMAdConfiguration> {
    /**
     * Per-instance flag switched once by compareAndSet in the success handler, so reportFirstFill
     * runs at most once for each loader instance, however many loads succeed.
     */
    protected AtomicBoolean reported = new AtomicBoolean(false);
    private final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Static and mutable, so it is shared by every loader. Cache hits in prepareAdapter stamp
     * their result with this value. In load, a result carrying it is only reported as a fill,
     * while any other result is put into the cache first.
     */
    public static int loadMode = 2;

    /**
     * Returns an adapter only when every gate passes. Each rejection reports the request, calls
     * callback.onLoadFailure with an error result and returns null. A cache hit also returns null
     * but calls onLoadSuccess instead, so a null return means the callback has already been
     * answered, not that loading failed.
     */
    private PAGMAdapter prepareAdapter(MediationRequest request, LoadCallback callback) {
        AdnSlot adnSlot = request.getAdnSlot();
        AdSlot adSlot = request.getAdSlot();
        String ritId = adSlot.getRitId();
        String slotId = adnSlot.getSlotId();
        int subAdType = request.getSubAdType();
        // 1、检查 rit/adnSlot 触发次数
        if (!RequestTimesLimiter.getInstance().canRequest(ritId, slotId)) {
            MediationLog.log("PAGMediationSDK", "Adn request trigger number of times ................");
            // The pair's first element becomes the error message and its second the trigger count.
            // A null pair leaves both as empty strings.
            Pair<String, String> times = RequestTimesLimiter.getInstance().getTimesInfo(ritId, slotId);
            String triggerTimes = "";
            String message = "";
            if (times != null) {
                triggerTimes = times.second;
                message = times.first;
            }
            AdLogger.reportRequest(adSlot, adnSlot, 2, subAdType);
            AdError error = new TimesLimitError(41041, AdError.messageFor(41041), triggerTimes, message);
            callback.onLoadFailure(createErrorResult(request, error));
            return null;
        }
        // 检查rit时间间隔
        if (RequestIntervalLimiter.getInstance().canRequest(adSlot.getRitId(), adnSlot.getSlotId())) {
            // 2、检查错误码拦截
            if (!ErrorCodeInterceptor.getInstance().canRequest(adnSlot.getAdnName(), slotId)) {
                MediationLog.log("PAGMediationSDK", "Adn request triggered the error code intercept ...");
                AdLogger.reportRequest(adSlot, adnSlot, 2, subAdType);
                callback.onLoadFailure(createErrorResult(request, new ErrorInterceptError(40044, AdError.messageFor(40044))));
                return null;
            }
            // 创建adapter
            PAGMAdapter adapter = adnSlot.createAdapter();
            // The adapter is created before the cache lookup, so even a cache hit needs a
            // successful adapter creation to get past this point.
            if (adapter == null) {
                AdLogger.reportRequest(adSlot, adnSlot, 2, subAdType);
                callback.onLoadFailure(createErrorResult(request, new AdError(-99999, "adapter create fail !")));
                return null;
            }

            // A cache entry counts only if it holds a wrapper. The result is stamped with
            // loadMode, so the success handler reports it as a fill and does not put it back into
            // the cache.
            AdSession cacheCreative = AdCache.getInstance().get(adnSlot, adSlot);
            if (cacheCreative != null && null != cacheCreative.getAdWrapper()) {
                MediationLog.logSlot("PAGMediationSDK", adnSlot.getSlotId(), "cb fill, hit cache");
                AdLogger.reportRequest(adSlot, adnSlot, 1, subAdType);
                callback.onLoadSuccess(new AdLoadResult(adSlot, adnSlot, cacheCreative.getAdWrapper())
                        .setCostTime(SystemClock.elapsedRealtime() - request.getStartTime())
                        .setTimeoutRunnable(request.getTimeoutRunnable())
                        .setRequestInfo(request.getRequestInfo())
                        .setLoadMode(loadMode));
                return null;
            }
            // For single-load slots, the check and the set happen inside one synchronized block,
            // so two concurrent requests for the same slot cannot both start a load. The flag is
            // cleared later by releaseLoadLock.
            if (adnSlot.isSingleLoad()) {
                synchronized (LoadingRegistry.LOCK) {
                    if (LoadingRegistry.isLoading(adnSlot.getSlotId())) {
                        AdLogger.reportRequest(adSlot, adnSlot, 2, subAdType);
                        if (null != callback) {
                            callback.onLoadFailure(createErrorResult(request, new AdError(40049, "ADN is loading")));
                            return null;
                        }
                    } else {
                        LoadingRegistry.setLoading(adnSlot.getSlotId(), true);
                    }
                }
            }
            return adapter;
        } else {
            // Interval branch. The interval and last time stay empty strings when the limiter has
            // no record for this rit and slot pair.
            MediationLog.log("PAGMediationSDK", "Adn request trigger time interval ...");
            IntervalRecord intervalRecord = RequestIntervalLimiter.getInstance().getRecord(ritId, slotId);
            String requestInterval = "";
            String lastTime = "";
            if (intervalRecord != null) {
                requestInterval = RequestIntervalLimiter.getInstance().getInterval(ritId, slotId) + "";
                lastTime = intervalRecord.getLastTime();
            }
            AdLogger.reportRequest(adSlot, adnSlot, 2, subAdType);
            AdError error = new IntervalLimitError(41042, AdError.messageFor(41042), requestInterval, lastTime);
            callback.onLoadFailure(createErrorResult(request, error));
            return null;
        }
    }

    /**
     * Adjusts the session's price only for the two media-price adn names when the slot is header
     * bidding. Any missing piece (settings, base ad, slot, price or type) returns without a
     * change. Exceptions are only logged, so a non-numeric price type or missing extra info never
     * breaks the load.
     */
    private void applyMediaPrice(final MediationRequest request, final AdLoadResult result) {
        AdSettings settings = null;
        try {
            AdSession ad = null;
            if (result != null) {
                ad = result.getSession();
            }
            PAGMBaseAd pagmBaseAd = null;
            if (ad != null) {
                pagmBaseAd = ad.getBaseAd();
            }
            if (null != request) {
                settings = AdnRegistry.getSettings(request);
            }
            if (null == settings || null == pagmBaseAd) {
                return;
            }
            AdnSlot adnSlot = request.getAdnSlot();
            if (null == adnSlot) {
                return;
            }
            boolean isMediaPriceAdn = MediationConstants.MEDIA_PRICE_ADN_PRIMARY.equals(adnSlot.getAdnName())
                    || MediationConstants.MEDIA_PRICE_ADN_SECONDARY.equals(adnSlot.getAdnName());
            boolean isHeaderBidding = adnSlot.isHeaderBidding();
            if (!isMediaPriceAdn || !isHeaderBidding) {
                return;
            }
            Map<String, Object> extraInfo = pagmBaseAd.getMediaExtraInfo();
            Object currentPrice = extraInfo.get(MediationConstants.KEY_MEDIA_PRICE);
            Object currentType = extraInfo.get(MediationConstants.KEY_MEDIA_PRICE_TYPE);
            if (null == currentPrice || null == currentType) {
                return;
            }
            // The type goes through String.valueOf and then parseInt. An Integer 1 or the string
            // "1" parses, but a Double 1.0 becomes "1.0" and throws, which the catch below
            // absorbs.
            PriceInfo priceInfo = PriceUtil.parsePrice(currentPrice, settings, Integer.parseInt(String.valueOf(currentType)));
            if (null == priceInfo) {
                return;
            }
            // The parsed price info is stored on the session even when pricing is disabled or the
            // price is not positive. Only the eCPM overwrite below is skipped in those cases.
            ad.setPriceInfo(priceInfo);
            if (!adnSlot.isPriceEnabled() || (priceInfo.getPrice() <= 0)) {
                return;
            }
            AdWrapper adWrapper = ad.getAdWrapper();
            if (null != adWrapper) {
                // The eCPM is the parsed price scaled by the settings rate. For example, a price
                // of 2.5 with a rate of 100 gives an eCPM of 250.
                adWrapper.setEcpm(priceInfo.getPrice() * settings.getPriceRate());
            }

        } catch (Throwable throwable) {
            SdkLog.log("BaseAdapterLoader", throwable.getMessage());
        }
    }

    /**
     * Wraps the listener in a LoadCallback and hands it to doLoad. The request's notify flag
     * decides between failure or loaded calls and a preloaded call.
     */
    public void load(final MediationRequest request, AdLoadListener listener) {
        doLoad(request, new LoadCallback() {
            @Override
            public void onLoadSuccess(@NonNull final AdLoadResult result) {
                // Read on the callback's thread before the hop, so the value captured is the one
                // in effect when the result arrived.
                final boolean notifyListener = request.isNotifyEnabled();

                runOffMainThread(new Runnable() {
                    @Override
                    public void run() {
                        AdSession ad = result.getSession();
                        AdSlot adSlot = request.getAdSlot();
                        // Cancels the pending timeout so it cannot fire onLoadReport after a real
                        // result. Nulling the field stops a second removal.
                        Runnable timeoutRunnable = result.getTimeoutRunnable();
                        if (null != timeoutRunnable) {
                            MainThreadExecutor.getHandler().removeCallbacks(timeoutRunnable);
                            result.setTimeoutRunnable((Runnable) null);
                        }
                        AdnSlot adnSlot = result.getAdnSlot();
                        // A success without a session is turned into failure 95103 and still
                        // releases the slot's loading flag.
                        if (null == ad) {
                            AdError error = new AdError(95103, AdError.messageFor(95103));
                            AdLogger.reportLoadFail(error, adSlot, adnSlot, result.getCostTime(), request.getRequestInfo());
                            if (notifyListener) {
                                listener.onAdFailed(error);
                            }
                            releaseLoadLock(request, result);
                            return;
                        }
                        // Pricing runs before the floors, so both eCPM checks compare the
                        // price-adjusted value.
                        applyMediaPrice(request, result);
                        if (adnSlot.isEcpmFilterEnabled()) {
                            int adShowNum = adnSlot.getAdShowNum();
                            // adShowNum works as a floor here, and zero or less disables it. For
                            // example, a floor of 10 with an eCPM of 8 is rejected with 95101.
                            if (adShowNum > 0 && adShowNum > ad.getEcpm()) {
                                AdError error = new AdError(95101, AdError.messageFor(95101));
                                AdLogger.reportEcpmFilter(error, adSlot, adnSlot, result.getCostTime(), request.getRequestInfo(), String.valueOf(ad.getEcpm()));
                                if (notifyListener) {
                                    listener.onAdFailed(error);
                                }
                                releaseLoadLock(request, result);
                                return;
                            }
                            // Unless the slot ignores it, the waterfall's limit eCPM is a second
                            // floor. A limit of 5 rejects an eCPM of 4.9 with 50100, and a limit
                            // of 0 disables it.
                            if (!adnSlot.isIgnoreLimitEcpm()) {
                                double adnLimitEcpm = adSlot.getWaterfall().getLimitEcpm();
                                if (adnLimitEcpm > 0 && adnLimitEcpm > ad.getEcpm()) {
                                    AdError error = new AdError(50100, AdError.messageFor(50100));
                                    AdLogger.reportEcpmFilter(error, adSlot, adnSlot, result.getCostTime(), request.getRequestInfo(), String.valueOf(ad.getEcpm()));
                                    if (notifyListener) {
                                        listener.onAdFailed(error);
                                    }
                                    releaseLoadLock(request, result);
                                    return;
                                }
                            }
                        }
                        if (reported.compareAndSet(false, true)) {
                            AdLogger.reportFirstFill(ad);
                        }
                        // Matching loadMode means the result came from a cache hit in
                        // prepareAdapter, so it is only reported as a fill. A fresh ad is cached
                        // and reported as a load success.
                        if (result.getLoadMode() == loadMode) {
                            AdLogger.reportFill(adSlot, ad, 1L, 2);
                        } else {
                            // 缓存逻辑
                            AdCache.getInstance().put(ad);
                            AdLogger.reportLoadSuccess(adSlot, ad, result.getCostTime(), 0, request.getRequestInfo());
                        }
                        // releaseLoadLock is called only on the notify path. The preload path
                        // hands the ad to onAdPreloaded without clearing the flag here.
                        if (notifyListener) {
                            listener.onAdLoaded(ad);
                            releaseLoadLock(request, result);
                        } else {
                            listener.onAdPreloaded(ad);
                        }
                    }
                });
            }

            @Override
            public void onLoadFailure(@NonNull final AdLoadResult result) {
                final boolean notifyListener = request.isNotifyEnabled();

                runOffMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Runnable timeoutRunnable = result.getTimeoutRunnable();
                        if (null != timeoutRunnable) {
                            MainThreadExecutor.getHandler().removeCallbacks(timeoutRunnable);
                            result.setTimeoutRunnable((Runnable) null);
                        }
                        AdLogger.reportLoadFail(result.getError(), result.getAdSlot(), result.getAdnSlot(), result.getCostTime(), request.getRequestInfo());
                        if (notifyListener) {
                            listener.onAdFailed(result.getError());
                        }
                        releaseLoadLock(request, result);
                    }
                });
            }

            @Override
            public void onLoadReport(@NonNull final AdLoadResult result) {
                boolean notifyListener = request.isNotifyEnabled();
                if (notifyListener) {
                    request.setTimedOut(true);
                    AdLogger.reportTimeout(result.getError(), result.getAdSlot(), result.getAdnSlot(), result.getCostTime());
                    listener.onAdFailed(result.getError());
                    releaseLoadLock(request, result);
                }
            }
        });
    }

    /**
     * Clears the flag only for single-load slots, mirroring where prepareAdapter sets it. A null
     * request or slot is tolerated.
     */
    private void releaseLoadLock(final MediationRequest request, final AdLoadResult result) {
        if (null != request) {
            AdnSlot adnSlot = request.getAdnSlot();
            if (null != adnSlot) {
                if (adnSlot.isSingleLoad()) {
                    LoadingRegistry.setLoading(adnSlot.getSlotId(), false);
                }
            }
        }
    }

    /**
     * Implementations start the network load and must answer through loadCallback with results
     * built by createSuccessResult or createErrorResult.
     */
    protected abstract void doLoad(MediationRequest request, LoadCallback loadCallback);

    @Nullable
    public PAGMAdapter startLoad(@NonNull final MediationRequest request, @NonNull final LoadCallback callback) {
        PAGMAdapter adapter = prepareAdapter(request, callback);
        if (adapter == null) {
            return null;
        }
        AdLogger.reportRequest(request.getAdSlot(), request.getAdnSlot(), 0, request.getSubAdType());
        // Timeout is in milliseconds for postDelayed. Zero or less arms no timeout.
        int timeout = request.getAdnSlot().getLoadTimeout();
        if (timeout > 0) {
            Runnable timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    callback.onLoadReport(createErrorResult(request, new AdError(41012, "adn load timeout")));
                }
            };
            // Stored on the request so that createErrorResult and createSuccessResult copy it into
            // results, which lets the handlers in load cancel it.
            request.setTimeoutRunnable(timeoutRunnable);
            MainThreadExecutor.getHandler().postDelayed(timeoutRunnable, timeout);
        }
        return adapter;
    }

    /**
     * Converts the slot's server params to strings. Only for ad type 1, it adds the adn-level
     * extra params for keys not already present, so server values win. For example, server
     * {"a":"1"} with extras {"a":"2","b":"3"} gives a=1 and b=3. Any exception returns null.
     */
    public static Bundle buildExtraBundle(final MediationRequest request) {
        try {
            AdSlot adSlot = request.getAdSlot();
            AdnSlot adnSlot = request.getAdnSlot();
            String adnName = adnSlot.getAdnName();
            Bundle bundle = jsonToBundle(adnSlot.getServerParams());

            if (adSlot.getAdType() != 1) {
                return bundle;
            }
            AdnJsonConfig adnJsonConfig = AdnRegistry.getInstance().getConfigStore().getAdnConfig(adnName);
            if (adnJsonConfig == null) {
                return bundle;
            }
            JSONObject extraParams = adnJsonConfig.getExtraParams();
            if (extraParams == null) {
                return bundle;
            }

            Iterator<String> iterator = extraParams.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (bundle.containsKey(key)) {
                    continue;
                }
                bundle.putString(key, extraParams.getString(key));
            }
            return bundle;
        } catch (Throwable ignore) {

        }
        return null;
    }

    /**
     * Cost time is measured from the request's start on the elapsed-realtime clock. The request's
     * timeout runnable is carried along so the failure handler can cancel it.
     */
    public AdLoadResult createErrorResult(@NonNull MediationRequest request, AdError error) {
        return new AdLoadResult(request.getAdSlot(), request.getAdnSlot())
                .setCostTime(SystemClock.elapsedRealtime() - request.getStartTime())
                .setTimeoutRunnable(request.getTimeoutRunnable())
                .setRequestInfo(request.getRequestInfo())
                .setError(error);
    }

    /**
     * Same fields as createErrorResult, but it carries the loaded ad instead of an error.
     */
    public AdLoadResult createSuccessResult(@NonNull MediationRequest request, PAGMBaseAd data) {
        return new AdLoadResult(request.getAdSlot(), request.getAdnSlot(), data)
                .setCostTime(SystemClock.elapsedRealtime() - request.getStartTime())
                .setTimeoutRunnable(request.getTimeoutRunnable())
                .setRequestInfo(request.getRequestInfo());
    }

    /**
     * Looks up the sub-bundle keyed by the adapter's class name and adds the scenario. When the
     * slot has no extra bundle, it returns an empty bundle without a scenario.
     */
    public static Bundle buildAdapterBundle(@NonNull PAGMAdapter adapter, AdSlot adSlot) {
        Bundle extraDataBundle = adSlot.getExtraBundle();
        if (extraDataBundle == null) {
            return new Bundle();
        }
        Bundle adapterBundle = extraDataBundle.getBundle(adapter.getClass().getName());
        if (adapterBundle == null) {
            adapterBundle = new Bundle();
        }
        adapterBundle.putString("scenario", adSlot.getScenario());
        return adapterBundle;
    }

    /**
     * Starts from buildExtraBundle. For one adn name it adds the mediation link, request, rit and
     * waterfall ids. Every adn then gets the sub-ad type, request type, slot id and adn name, and
     * these puts overwrite any server param with the same key.
     */
    public static Bundle buildRequestBundle(MediationRequest request) {
        Bundle requestBundle = buildExtraBundle(request);
        AdSlot adSlot = request.getAdSlot();
        AdnSlot adnSlot = request.getAdnSlot();
        String adnName = adnSlot.getAdnName();

        // 只有穿山甲需要上报 mediation 参数
        if ("pangle".equals(adnName)) {
            requestBundle.putString("mediation_link_id", adSlot.getLinkId());
            requestBundle.putString("mediation_req_id", RequestIdUtil.buildRequestId(adSlot, adnSlot));
            requestBundle.putString("mediation_prime_rit", adSlot.getRitId());
            requestBundle.putLong("mediation_waterfall_id", adSlot.getWaterfall().getWaterfallId());
            requestBundle.putString("mediation_waterfall_version", adSlot.getWaterfall().getWaterfallVersion());
        }
        // 透传一些参数
        requestBundle.putInt("sub_ad_type", adnSlot.getSubAdType());
        requestBundle.putInt("mediation_req_type", adnSlot.getRequestType());
        requestBundle.putString("adn_slot_id", adnSlot.getSlotId());
        // 透传 adn 名称
        requestBundle.putString("adn_name", adnName);

        return requestBundle;
    }

    /**
     * Each value is read with getString, which coerces numbers and booleans to text. A null object
     * gives an empty bundle, and an exception partway through returns whatever was copied so far.
     */
    public static Bundle jsonToBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        try {
            if (json != null) {
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    bundle.putString(key, json.getString(key));
                }
            }
        } catch (Throwable e) {

        }
        return bundle;
    }

    /**
     * SDK states outside -1..1 fail with 10004. A missing adapter fails with 70003. Otherwise the
     * adapter receives the server params plus the slot id and ad type, and any throwable becomes a
     * 70003 failure carrying its message.
     */
    public static void requestBiddingToken(Context context, AdnSlot slot, AdSlot adSlot, PAGMRtbCallback rtbCallback) {
        try {
            int sdkState = SdkConfigManager.getInstance().getSdkState();
            if (sdkState < -1 || sdkState > 1) {
                rtbCallback.onFailure(new PAGMErrorModel(10004, AdError.messageFor(10004)));
                return;
            }
            PAGMAdapter adapter = slot.createAdapter();
            if (adapter != null) {
                Bundle dataBundle = jsonToBundle(slot.getServerParams());
                dataBundle.putString("adn_slot_id", slot.getSlotId());
                dataBundle.putInt("ad_type", adSlot.getAdType());
                PAGMRtbConfiguration configuration = new PAGMRtbConfiguration(context, dataBundle, buildAdapterBundle(adapter, adSlot));
                adapter.getBiddingToken(configuration, rtbCallback);
            } else {
                rtbCallback.onFailure(new PAGMErrorModel(70003, "get adn adapter fail"));
            }
        } catch (Throwable e) {
            rtbCallback.onFailure(new PAGMErrorModel(70003, "get bidding token crash: " + e.getMessage()));
        }
    }

    /**
     * Stored in an AtomicBoolean, so the write is visible to other threads.
     */
    public void setLoading(boolean loading) {
        this.loading.set(loading);
    }

    // Callbacks arriving on the main thread are handed to a worker thread; others run in place.
    private void runOffMainThread(final Runnable task) {
        // Compares the current thread's looper with the main looper. Off-main callers run the task
        // synchronously, which keeps it ordered with the rest of their thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            MainThreadExecutor.executeAsync(new NamedRunnable("pagm_adn_callback") {
                @Override
                public void run() {
                    task.run();
                }
            });
        } else {
            task.run();
        }
    }

}
