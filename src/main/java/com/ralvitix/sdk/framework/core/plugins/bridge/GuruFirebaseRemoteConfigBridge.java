/*
 * Passes custom signals, given as a JSON object string, to Firebase Remote Config and reports the
 * outcome as an int code, so no exception reaches the caller. setCustomSignals gets the Remote
 * Config instance for the named or default FirebaseApp through getRemoteConfig. It turns the JSON
 * into a CustomSignals object through buildCustomSignals, then blocks on the returned task for at
 * most 500 ms. Each kind of failure maps to its own negative code, and 0 means the task finished
 * in time.
 */
package com.ralvitix.sdk.framework.core.plugins.bridge;

import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.CustomSignals;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public final class GuruFirebaseRemoteConfigBridge {
    private static final String TAG = "GuruFirebaseRCBridge";
    /**
     * Upper bound for Tasks.await in setCustomSignals; the timeout log message repeats the same
     * 500 as literal text, so the two must be changed together.
     */
    private static final long DEFAULT_TIMEOUT_MILLISECONDS = 500L;
    /**
     * Result codes returned to the caller: zero for success, a distinct negative value per failure
     * class; callers compare against these raw numbers, so their values must stay stable.
     */
    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_FAILED = -1;
    private static final int RESULT_APP_NOT_FOUND = -2;
    private static final int RESULT_INVALID_JSON = -3;
    private static final int RESULT_TIMEOUT = -4;

    private GuruFirebaseRemoteConfigBridge() {
    }

    /**
     * Blocks the calling thread until the task completes or 500 ms pass; a null JSON string
     * returns -3 before any Firebase lookup happens.
     */
    public static int setCustomSignals(@Nullable String firebaseAppName, @Nullable String customSignalsJson) {
        if (customSignalsJson == null) {
            return RESULT_INVALID_JSON;
        }

        try {
            FirebaseRemoteConfig remoteConfig = getRemoteConfig(firebaseAppName);
            Tasks.await(remoteConfig.setCustomSignals(buildCustomSignals(customSignalsJson)), DEFAULT_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS);
            return RESULT_SUCCESS;
        } catch (IllegalStateException e) {
            Log.e(TAG, "Firebase app not found: " + firebaseAppName, e);
            return RESULT_APP_NOT_FOUND;
        } catch (TimeoutException e) {
            Log.e(TAG, "setCustomSignals timed out after 500 ms", e);
            return RESULT_TIMEOUT;
        } catch (JSONException e) {
            Log.e(TAG, "Invalid custom signals json", e);
            return RESULT_INVALID_JSON;
        } catch (InterruptedException e) {
            Log.e(TAG, "setCustomSignals interrupted", e);
            return RESULT_FAILED;
        } catch (Exception e) {
            Log.e(TAG, "setCustomSignals failed", e);
            return RESULT_FAILED;
        }
    }

    /**
     * A null or empty name selects the default app's instance; any other name must match an
     * initialized FirebaseApp.
     */
    private static FirebaseRemoteConfig getRemoteConfig(@Nullable String firebaseAppName) {
        if (firebaseAppName == null || firebaseAppName.isEmpty()) {
            return FirebaseRemoteConfig.getInstance();
        }

        FirebaseApp app = FirebaseApp.getInstance(firebaseAppName);
        return FirebaseRemoteConfig.getInstance(app);
    }

    /**
     * Copies each top-level key into the builder with a type chosen from its JSON value; values of
     * any other kind, such as nested objects, arrays or booleans, are logged and skipped, so build
     * still succeeds with the remaining keys.
     */
    private static CustomSignals buildCustomSignals(String customSignalsJson) throws JSONException {
        JSONObject json = new JSONObject(customSignalsJson);
        CustomSignals.Builder builder = new CustomSignals.Builder();
        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            // isNull is true for JSON null, so such keys are put with an explicit null value
            // rather than dropped.
            Object value = json.isNull(key) ? null : json.get(key);

            if (value == null || value == JSONObject.NULL) {
                builder.put(key, null);
            } else if (value instanceof String) {
                builder.put(key, (String) value);
            } else if (value instanceof Integer) {
                // Integers are widened to long, so whole numbers always reach the builder as long.
                builder.put(key, ((Integer) value).longValue());
            } else if (value instanceof Long) {
                builder.put(key, (Long) value);
            } else if (value instanceof Double) {
                builder.put(key, (Double) value);
            } else if (value instanceof Float) {
                builder.put(key, ((Float) value).doubleValue());
            } else if (value instanceof Number) {
                Number number = (Number) value;
                double doubleValue = number.doubleValue();
                long longValue = number.longValue();
                if (Double.compare(doubleValue, longValue) == 0) {
                    builder.put(key, longValue);
                } else {
                    builder.put(key, doubleValue);
                }
            } else {
                Log.w(TAG, "Ignoring unsupported custom signal type for key: " + key);
            }
        }

        return builder.build();
    }
}
