package com.ralvitix.unity.utility

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Vibrator
import android.util.Log
import com.google.gson.Gson

/**
 * A singleton class that handles custom vibration functionalities.
 *
 * This class implements the Singleton design pattern.
 */
class VibrationHandler {

    companion object {
        const val TAG = "Vibration"

        /**
         * Volatile makes an instance written inside the lock visible to threads reading it without
         * the lock in getInstance.
         */
        @Volatile
        private var instance: VibrationHandler? = null

        /**
         * Returns the singleton instance of [VibrationHandler].
         *
         * If the instance is not yet initialized, it will be created in a thread-safe
         * manner.
         */
        @JvmStatic
        fun getInstance(): VibrationHandler {
            // This is double-checked locking: the second null check stops two threads that both
            // saw null from creating two instances.
            return instance ?: synchronized(this) {
                instance ?: VibrationHandler().also { instance = it }
            }
        }
    }

    /**
     * Holds the [Vibration] instance for controlling device vibrations.
     */
    private lateinit var _vibration: Vibration

    /**
     * Returns true if custom vibrations are supported on the current device.
     *
     * @return `true` as custom vibrations are always supported.
     */
    fun hasCustomVibrationsSupport() = true

    /**
     * Returns true if the device has a vibrator.
     */
    fun hasVibrator(): Boolean {
        // _vibration is lateinit. Calling this or any other command before initialize() throws
        // UninitializedPropertyAccessException.
        Log.d(TAG, "hasVibrator : ${_vibration.vibrator.hasVibrator()}")
        return _vibration.vibrator.hasVibrator()
    }

    /**
     * Returns true if the device has amplitude control for vibrations.
     */
    fun hasAmplitudeControl(): Boolean {
        // hasAmplitudeControl exists only from API 26 (O), so older devices report false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "hasAmplitudeControl : ${_vibration.vibrator.hasAmplitudeControl()}")
            _vibration.vibrator.hasAmplitudeControl()
        } else {
            false
        }
    }

    /**
     * Returns true if the device supports vibration effects.
     */
    fun hasVibrationEffect(): Boolean {
        // This is true only from API 31 (S).
        val value = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        Log.d(TAG, "hasVibrationEffect : $value")
        return value
    }

    /**
     * Initializes the [VibrationHandler] with the given [Activity].
     *
     * This is used to get the system's vibrator service.
     *
     * @param activity The activity from which to get the vibrator service.
     */
    fun initialize(activity: Activity) {
        // The application context keeps the long-lived singleton from holding a reference to the
        // Activity.
        val vibrator = activity.applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        _vibration = Vibration(vibrator)
    }

    /**
     * Performs a vibration or another vibration related command.
     *
     * @param command The name of the command to execute:
     *                   - "Vibrate": Vibrate with the given JSON data.
     *                   - "Cancel": Cancel the current vibration.
     * @param jsonData A JSON string containing the data for a vibration command.
     */
    fun vibrate(command: String, jsonData: String) {
        // Command names other than "Vibrate" and "Cancel" are silently ignored.
        when (command) {
            "Vibrate" -> {
                Log.d(TAG, "jsonData : $jsonData")
                val gson = Gson()
                // VibrateData gives every field a default, so Kotlin generates a no-arg
                // constructor. Keys missing from the JSON then keep those defaults, such as
                // duration 50 and effect -1.
                val vibrateData = gson.fromJson(jsonData, VibrateData::class.java)
                val pattern = vibrateData.pattern
                val repeat = vibrateData.repeat
                val intensities = vibrateData.intensities
                val duration = vibrateData.duration
                val amplitude = vibrateData.amplitude
                val effect = vibrateData.effect

                Log.d(TAG, "Decoded VibrateData: \n" +
                        "duration: $duration\n" +
                        "pattern: $pattern\n" +
                        "repeat: $repeat\n" +
                        "intensities: $intensities\n" +
                        "amplitude: $amplitude\n" +
                        "effect: $effect")

                // Precedence is effect first, then pattern with intensities, then pattern alone,
                // then a one-shot of duration and amplitude. Fields the chosen branch does not use
                // are ignored.
                if (effect != -1) {
                    _vibration.vibrate(effect)
                } else {
                    if (pattern.isNotEmpty() && intensities.isNotEmpty()) {
                        Log.d(TAG, "Vibrating with pattern and intensities")
                        _vibration.vibrate(pattern, repeat, intensities)
                    } else if (pattern.isNotEmpty()) {
                        Log.d(TAG, "Vibrating with pattern")
                        _vibration.vibrate(pattern, repeat)
                    } else {
                        _vibration.vibrate(duration.toLong(), amplitude)
                    }
                }
            }
            "Cancel" -> _vibration.vibrator.cancel()
        }
    }
}
