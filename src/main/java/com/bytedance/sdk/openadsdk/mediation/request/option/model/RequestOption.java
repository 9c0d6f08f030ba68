/*
 * Request option that adds user id, ad type, extra info and timeout to the shared base settings,
 * all filled through a fluent Builder whose setters return the builder itself. build() hands the
 * builder to the private constructor, which lets the base class copy and clamp the common fields
 * before this class copies its own. Because the maps are passed by reference, options built from
 * the same builder share one extraParams map.
 */
package com.bytedance.sdk.openadsdk.mediation.request.option.model;

import androidx.annotation.NonNull;

import java.util.Map;

public class RequestOption extends BaseRequestOption {
    private String userId;
    private int adType;
    private String extraInfo;
    private int timeout;

    public String getUserId() {
        return userId;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getAdType() {
        return adType;
    }

    private RequestOption(Builder builder) {
        super(builder);
        this.userId = builder.userId;
        this.adType = builder.adType;
        this.extraInfo = builder.extraInfo;
        this.timeout = builder.timeout;
    }

    public static class Builder extends BaseRequestOption.Builder {
        /**
         * Defaults when no setter is called: empty strings for user id and extra info, 0 for ad
         * type and timeout.
         */
        private String userId = "";
        private int adType = 0;
        private String extraInfo = "";
        private int timeout;

        public Builder setUserId(@NonNull String userId) {
            this.userId = userId;
            return this;
        }

        /**
         * Stores the int under the key_mute_status extra parameter; it is separate from the
         * boolean set by setMuted, and a later call replaces the earlier value.
         */
        public Builder setMuteStatus(int muted) {
            if (extraParams != null) {
                extraParams.put("key_mute_status", muted);
            }
            return this;
        }

        public Builder setSourceType(int sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        public Builder setExtraInfo(String extraInfo) {
            this.extraInfo = extraInfo;
            return this;
        }

        public Builder setAdType(int adType) {
            this.adType = adType;
            return this;
        }

        public Builder setAdnName(String adnName) {
            this.adnName = adnName;
            return this;
        }

        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * Stored by reference, so changes the caller makes to this map afterwards reach every
         * option built from this builder.
         */
        public Builder setStringParams(@NonNull Map<String, String> stringParams) {
            this.stringParams = stringParams;
            return this;
        }

        public Builder setCustomData(String customData) {
            this.customData = customData;
            return this;
        }

        public Builder setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
            return this;
        }

        public Builder setMuted(boolean muted) {
            this.muted = muted;
            return this;
        }

        public Builder setBidding(boolean bidding) {
            this.bidding = bidding;
            return this;
        }

        public Builder setVolume(float volume) {
            this.volume = volume;
            return this;
        }

        /**
         * Entries land in the map later forwarded by toMediationParams; putting an existing key
         * overwrites its value.
         */
        public Builder addExtraParam(String key, Object value) {
            if (extraParams != null) {
                extraParams.put(key, value);
            }
            return this;
        }

        /**
         * Volume clamping happens inside the base constructor called from here, not in setVolume.
         */
        public RequestOption build() {
            return new RequestOption(this);
        }
    }
}
