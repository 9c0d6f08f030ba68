/*
 * Holds the shared state of one rewarded-video or fullscreen ad playback and builds the helper
 * objects that act on it. The constructor derives fixed flags from the reward type and ad model,
 * then creates each controller, renderer and tracker with this session, so they all read and write
 * the same public fields and atomic flags. It also keeps a pausable play-time stopwatch on the
 * elapsed-realtime clock: startPlayTimer and stopPlayTimer bracket each interval, and
 * getPlayDuration adds any running interval to the banked total.
 */
package com.bytedance.sdk.openadsdk.component.reward.playback;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.sdk.component.utils.SlotConfig;
import com.bytedance.sdk.openadsdk.monitor.NetworkMonitor;
import com.bytedance.sdk.openadsdk.activity.ActivityBase;
import com.bytedance.sdk.openadsdk.activity.TransparentActivity;
import com.bytedance.sdk.openadsdk.common.PlaybackInfo;
import com.bytedance.sdk.openadsdk.component.reward.RewardPresenter;
import com.bytedance.sdk.openadsdk.component.reward.top.TopBarView;
import com.bytedance.sdk.openadsdk.component.reward.view.RewardViewHolder;
import com.bytedance.sdk.openadsdk.component.reward.view.RewardViewRenderer;
import com.bytedance.sdk.openadsdk.component.reward.view.RewardViewRendererBasic;
import com.bytedance.sdk.openadsdk.component.reward.view.RewardViewRendererPlayable;
import com.bytedance.sdk.openadsdk.component.reward.view.VideoRenderer;
import com.bytedance.sdk.openadsdk.component.reward.loader.RewardAdLoader;
import com.bytedance.sdk.openadsdk.core.SdkGlobal;
import com.bytedance.sdk.openadsdk.core.ad.data.AdDataHolder;
import com.bytedance.sdk.openadsdk.core.model.AdModel;
import com.bytedance.sdk.openadsdk.core.model.AdTypeChecker;
import com.bytedance.sdk.openadsdk.core.settings.SettingsManager;
import com.bytedance.sdk.openadsdk.utils.ScreenObserver;
import com.bytedance.sdk.openadsdk.utils.ViewObserverFactory;

import java.util.concurrent.atomic.AtomicBoolean;

public class RewardSession {
    /**
     * Total milliseconds from finished timer intervals; only stopPlayTimer adds to it.
     */
    private long accumulatedPlayTime;
    /**
     * Elapsed-realtime start of the running interval; zero means no interval is running.
     */
    private long startElapsedTime;

    public final AdDataHolder adResponse;
    public AdModel adInfo;
    public final RewardListener rewardListener;
    @NonNull
    public final Activity hostActivity;
    @Nullable
    public ActivityBase activityHost = null;
    public final Context appContext;

    public final int rewardType;
    public final SlotConfig slotConfig;
    public final boolean isPortrait;
    public boolean isVideoAllowed;
    public final boolean isFullscreenAllowed;
    public boolean hasActivityHost;

    public boolean canShowEndCard;
    public int endCardState;
    public boolean isSkipEnabled;
    public final boolean isRewardVideo;
    public final boolean isPlayableEndCard;

    public boolean isPlayingAfterError;

    public int slotType;

    public final String adTypeLabel;
    public final RewardViewRenderer rewardViewRenderer;
    public final RewardViewHolder rewardView;
    @NonNull
    public final RewardStateFlags rewardStateFlags;
    public final RewardCloseController closeController;
    public final EndCardController endCardController;
    public final VideoRenderer videoRenderer;
    public final WebRenderController webController;
    public final OrientationHelper orientationHelper;
    @NonNull
    public final RewardEventHandler rewardEventHandler;
    public NetworkMonitor networkMonitor;
    public ScreenObserver screenObserver;
    public final StateHolder stateHolder;

    /**
     * Each flag starts false, and AtomicBoolean lets a state change be tested and set in one step
     * when more than one thread touches it.
     */
    public final AtomicBoolean renderFlag = new AtomicBoolean(false);
    public final AtomicBoolean loadFlag = new AtomicBoolean(false);
    public final AtomicBoolean finishFlag = new AtomicBoolean(false);
    public final AtomicBoolean errorFlag = new AtomicBoolean(false);
    public final AtomicBoolean completeFlag = new AtomicBoolean(false);
    public final AtomicBoolean playEndFlag = new AtomicBoolean(false);
    public final AtomicBoolean skipFlag = new AtomicBoolean(false);
    public final AtomicBoolean destroyFlag = new AtomicBoolean(false);
    public final AtomicBoolean pauseFlag = new AtomicBoolean(false);
    public final AtomicBoolean resumeFlag = new AtomicBoolean(false);
    public final AtomicBoolean adLoadedFlag = new AtomicBoolean(false);

    public int currentStep = 0;
    public boolean isRewardVerified;
    public boolean isVideoPlayed;

    public boolean isRewardLoaded;
    public boolean audioMuted;

    public boolean isFullScreen = false;
    public int orientation = 1;
    public long lastPlayPosition = 0;

    public int closeClickCount = 0;
    /**
     * Stays -1, with an empty tag and play state 0, until setRewardState first runs.
     */
    private int rewardState = -1;
    private String rewardTag = "";
    private int playbackState = 0;

    public int rewardCount;
    public String extraInfo;

    public final boolean isCacheEnabled;
    public final int adSourceId;
    public boolean isPreloaded;
    public boolean hasPlayableJs = true;
    public boolean hasEndcardError = false;

    public RewardAdLoader rewardAd;
    public PlaybackInfo playbackInfo;
    public RewardPresenter rewardPresenter;
    public TopBarView topBarView;
    public float playRatio;

    public final ProgressTracker progressTracker;
    public final InteractionTracker interactionTracker;
    public final AdStateListener adStateListener;

    public RewardSession(@NonNull Activity activity, SlotConfig slotConfig, @NonNull AdModel adInfo, AdDataHolder adResponse, int rewardType, boolean isPortrait) {
        // Delegates to the full constructor with null as the last argument.
        this(activity, slotConfig, adInfo, adResponse, rewardType, isPortrait, null);
    }

    public RewardSession(@NonNull Activity rewardedActivity, SlotConfig slotConfig, @NonNull AdModel adInfo, AdDataHolder adResponse, int rewardType, boolean isPortrait, @Nullable RewardSession pTaskId) {
        this.hostActivity = rewardedActivity;
        this.adResponse = adResponse;
        // The context comes from SdkGlobal rather than the host activity, so it can outlive the
        // activity.
        this.appContext = SdkGlobal.getContext();
        this.adInfo = adInfo;
        this.rewardType = rewardType;
        // Type 0 allows both video and fullscreen, 1 only video and 2 only fullscreen; any other
        // value, such as 3, leaves both false.
        this.isVideoAllowed = rewardType == 0 || rewardType == 1;
        this.isFullscreenAllowed = rewardType == 0 || rewardType == 2;
        this.slotConfig = slotConfig;
        this.isPortrait = isPortrait;
        // Only duration slot type 7 marks a reward video, which also selects the "rewarded_video"
        // label; every other type is labelled a fullscreen interstitial.
        this.isRewardVideo = adInfo.getAdSlot().getDurationSlotType() == 7;
        this.adTypeLabel = this.isRewardVideo ? "rewarded_video" : "fullscreen_interstitial_ad";
        this.isSkipEnabled = adInfo.isSkipEnabled();
        this.isPlayableEndCard = AdTypeChecker.isPlayableEndCard(adInfo);
        this.adSourceId = adInfo.getAdSourceId();
        // The ad source id is turned into a string because both settings lookups are keyed by
        // string.
        this.isPreloaded = SdkGlobal.getSettings().isPreloaded(String.valueOf(adSourceId));
        this.isCacheEnabled = SettingsManager.getInstance().isCacheEnabled(String.valueOf(adSourceId));

        this.rewardListener = new RewardListener(this);
        // Type 2 always gets the playable renderer, whatever the skip setting; otherwise a
        // skip-enabled ad gets RewardViewRenderer and any other ad gets the basic one.
        this.rewardViewRenderer = rewardType == 2
                ? new RewardViewRendererPlayable(this)
                : adInfo.isSkipEnabled()
                ? new RewardViewRenderer(this)
                : new RewardViewRendererBasic(this);
        // Each helper receives this before the constructor ends, so fields assigned further down,
        // such as networkMonitor and screenObserver, are still null while these constructors run.
        this.rewardView = new RewardViewHolder(this);
        this.rewardStateFlags = new RewardStateFlags(this);
        this.closeController = new RewardCloseController(this);
        this.endCardController = new EndCardController(this, adInfo);
        this.videoRenderer = new VideoRenderer(this);
        this.webController = new WebRenderController(this);
        this.orientationHelper = new OrientationHelper(this);
        this.rewardEventHandler = new RewardEventHandler(this);
        this.stateHolder = new StateHolder(this);
        this.adStateListener = new AdStateListener(this);
        this.progressTracker = new ProgressTracker(this);
        this.interactionTracker = new InteractionTracker(this);

        this.networkMonitor = new NetworkMonitor(appContext);
        // Built last; the provider reads the renderer and event handler only when the observer
        // calls it, and both methods check for null first.
        this.screenObserver = ViewObserverFactory
                .create(rewardedActivity, new ViewObserverFactory.ViewProvider() {
                    @Override
                    public View getView() {
                        return rewardViewRenderer != null ? rewardViewRenderer.getRootView() : null;
                    }

                    @Override
                    public void onViewEvent() {
                        if (rewardEventHandler != null) {
                            rewardEventHandler.handleViewEvent();
                        }
                    }
                });
    }

    public int getRewardState() {
        return rewardState;
    }

    public String getRewardTag() {
        return rewardTag;
    }

    /**
     * Sets state, tag and play state together, so the three getters always reflect the same call.
     */
    public void setRewardState(int state, String tag, int playState) {
        this.rewardState = state;
        this.rewardTag = tag;
        this.playbackState = playState;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /**
     * Any nonzero play state passed to setRewardState counts as started, including negative ones.
     */
    public boolean hasPlaybackStarted() {
        return playbackState != 0;
    }

    public void setAudioMuted(boolean isMuted) {
        // The field is updated before the event handler is told, so the handler sees the new value
        // if it reads it back.
        this.audioMuted = isMuted;
        this.rewardEventHandler.onMuteChanged(isMuted);
    }

    // 只有透明宿主页面可以禁止关闭
    public boolean isCloseAllowed() {
        // Returns false only when hasActivityHost is set, activityHost is a TransparentActivity
        // and its canClose is false; any other mix of values allows closing.
        return !hasActivityHost || activityHost == null || !(activityHost instanceof TransparentActivity) || ((TransparentActivity) activityHost).canClose;
    }

    // 开始计时
    public void startPlayTimer() {
        // Overwrites any running start without banking it, so calling this twice drops the time
        // before the second call.
        startElapsedTime = SystemClock.elapsedRealtime();
    }

    // 停止计时并累加时间
    public void stopPlayTimer() {
        // When no interval is running, the start is set to now, so a stray stop adds zero rather
        // than time counted from the clock's origin.
        if (startElapsedTime <= 0) {
            startElapsedTime = SystemClock.elapsedRealtime();
        }
        accumulatedPlayTime += SystemClock.elapsedRealtime() - startElapsedTime;
        // Resetting to zero marks the timer stopped, which makes getPlayDuration add nothing
        // beyond the banked total.
        startElapsedTime = 0;
    }

    // 累计时长加上自上次开始计时以来的时长
    public long getPlayDuration() {
        // Stopped time is accumulated and time since the last start, while running, is added on
        // top. For example, 5000 ms accumulated with a start at 10000 and now at 12000 gives 7000 ms.
        long currentSessionTime = startElapsedTime > 0 ? SystemClock.elapsedRealtime() - startElapsedTime : 0;
        return accumulatedPlayTime + currentSessionTime;
    }
}
