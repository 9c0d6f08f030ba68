/*
 * Captures an ad request's playback and routing settings from a builder once, at construction, and
 * then exposes them through getters; only the request hash is set afterwards, via setRequestKey.
 * The constructor clamps volume into [0, 1] and keeps the builder's extraParams and stringParams
 * maps by reference, so later changes through the same builder show up here. toMediationParams
 * forwards only the extra parameters, while toVideoOption turns mute, volume and auto-play into a
 * video option.
 */
package com.bytedance.sdk.openadsdk.mediation.request.option.model;

import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.mediation.request.MediationParams;
import com.bytedance.sdk.openadsdk.mediation.request.VideoOption;
import com.bytedance.sdk.openadsdk.mediation.util.RequestHashUtil;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseRequestOption {

    private float volume;
    private boolean autoPlay;
    private boolean muted;
    private boolean bidding;
    private int sourceType;
    private String customData;

    private String adnName;

    /**
     * Only the hash of the key passed to setRequestKey is kept; the key string itself is not
     * stored.
     */
    private int requestHash;

    @Nullable
    protected Map<String, Object> extraParams;

    protected Map<String, String> stringParams;

    protected BaseRequestOption(@SuppressWarnings("rawtypes") Builder baseBuilder) {
        this.muted = baseBuilder.muted;
        // clamp volume into [0, 1]
        if (baseBuilder.volume > 1.0F) {
            baseBuilder.volume = 1.0F;
        } else if (baseBuilder.volume < 0) {
            baseBuilder.volume = 0;
        }
        // The clamp writes back into the builder's own field, so the builder holds the clamped
        // value too; e.g. 1.5 becomes 1.0 and -0.2 becomes 0, while NaN fails both checks and
        // passes through unchanged.
        this.volume = baseBuilder.volume;
        this.autoPlay = baseBuilder.autoPlay;
        // Shared with the builder rather than copied; Builder starts it as an empty HashMap, so it
        // is non-null unless a subclass replaces it.
        this.extraParams = baseBuilder.extraParams;

        this.customData = baseBuilder.customData;
        this.sourceType = baseBuilder.sourceType;
        this.bidding = baseBuilder.bidding;
        this.adnName = baseBuilder.adnName;
        this.stringParams = baseBuilder.stringParams;
    }

    public String getCustomData() {
        return customData;
    }

    public void setRequestKey(String key) {
        requestHash = RequestHashUtil.hash(key);
    }

    public boolean isBidding() {
        return bidding;
    }

    public int getSourceType() {
        return sourceType;
    }

    public MediationParams toMediationParams() {
        MediationParams params = new MediationParams();
        // A null or empty map yields a MediationParams with nothing added; stringParams is not
        // carried over.
        if (getExtraParams() != null && getExtraParams().size() > 0) {
            params.getParamsMap().putAll(getExtraParams());
        }
        return params;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public String getAdnName() {
        return adnName;
    }

    @Nullable
    public Map<String, String> getStringParams() {
        return stringParams;
    }

    public boolean isMuted() {
        return muted;
    }

    @Nullable
    public Map<String, Object> getExtraParams() {
        return extraParams;
    }

    public float getVolume() {
        return volume;
    }

    public VideoOption toVideoOption(boolean isNative) {
        VideoOption.Builder builder = new VideoOption.Builder();
        builder.setMuted(isMuted());
        builder.setVolume(getVolume());
        builder.setAutoPlay(isAutoPlay());
        return builder.build();
    }

    /**
     * Holds the raw values that subclass setters fill in; only extraParams starts non-null, so
     * stringParams stays null until it is set.
     */
    public abstract static class Builder {

        protected String customData;

        protected String adnName;

        protected boolean bidding;

        protected boolean muted;
        protected Map<String, String> stringParams;

        protected int sourceType = 0;

        protected float volume;

        protected boolean autoPlay;

        protected Map<String, Object> extraParams = new HashMap<>();
    }


}
