// Stand-in for Pangle's PAGMSdk (the SDK is not served): init succeeds on the main thread for a
// non-blank app id.
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.bytedance.sdk.openadsdk.api.PAGMInitSuccessModel;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

public class PAGMSdk {
    public static void init(Context context, PAGMConfig config, PAGMInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String appId = config.getAppId();
            if (appId == null || appId.trim().isEmpty()) {
                callback.fail(new PAGErrorModel(4000, "Invalid app id"));
            } else {
                callback.success(new PAGMInitSuccessModel(appId));
            }
        });
    }

    public interface PAGMInitCallback {
        void success(PAGMInitSuccessModel model);

        void fail(PAGErrorModel error);
    }
}
