package com.ralvitix.unity.utility

import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * A class that provides vibration functionalities.
 *
 * This class wraps the Android [Vibrator] service and provides methods for vibrating
 * with different patterns, durations, and amplitudes, with compatibility for different
 * Android API levels.
 *
 * @property _vibrator The [Vibrator] instance used to control the vibration.
 */
class Vibration(
    private val _vibrator: Vibrator
) {
    /**
     * Returns the [Vibrator] instance used by this class.
     */
    val vibrator get() = _vibrator

    /**
     * Vibrates the device for a specific duration and amplitude.
     *
     * @param duration The duration of the vibration in milliseconds.
     * @param amplitude The amplitude of the vibration, ranging from 1 to 255.
     *                  If the device does not support amplitude control, the vibration
     *                  will be played with the default amplitude.
     */
    fun vibrate(duration: Long, amplitude: Int) {
        if (_vibrator.hasVibrator()) {
            // VibrationEffect and the vibrate overload that takes AudioAttributes exist only from
            // API 26. Older devices fall back to the deprecated vibrate(long), which has no
            // amplitude.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (_vibrator.hasAmplitudeControl()) {
                    // createOneShot throws IllegalArgumentException unless amplitude is 1..255 or
                    // -1 (VibrationEffect.DEFAULT_AMPLITUDE). A caller passing 0 reaches this call
                    // when amplitude control is present.
                    _vibrator.vibrate(
                        VibrationEffect.createOneShot(duration, amplitude),
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .build()
                    )
                } else {
                    // Without amplitude control the requested amplitude is dropped and the device
                    // strength is used.
                    _vibrator.vibrate(
                        VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE),
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .build()
                    )
                }
            } else {
                _vibrator.vibrate(duration)
            }
        }
    }

    /**
     * Plays a predefined effect by id. From API 29 the platform effect is used; below that it is
     * approximated with one or two fixed pulses.
     */
    fun vibrate(effectId: Int) {
        if (_vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                _vibrator.vibrate(VibrationEffect.createPredefined(effectId))
            } else {
                // Simulate a double click with two quick pulses.
                if (effectId == VibrationEffect.EFFECT_DOUBLE_CLICK) {
                    // Delay 0, on 20, off 20, on 20 gives two 20 ms pulses, 60 ms in total.
                    val timings = longArrayOf(0, 20, 20, 20)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && _vibrator.hasAmplitudeControl()) {
                        // Each amplitude applies to the timing at the same index, so [0, 120, 0,
                        // 120] means silent, pulse, silent, pulse. Both arrays must have the same
                        // length or createWaveform throws.
                        val amplitudes = intArrayOf(0, 120, 0, 120)
                        _vibrator.vibrate(
                            VibrationEffect.createWaveform(timings, amplitudes, -1)
                        )
                    } else {
                        // The legacy pattern alternates off and on from index 0, so the same
                        // timings give two pulses at default strength.
                        _vibrator.vibrate(timings, -1)
                    }
                } else {
                    // For other predefined effect ids, simulate with a single shot.
                    val duration = getSimulatedEffectDuration(effectId).toLong() // in milliseconds
                    // Every effect other than id 1 gets a fixed amplitude of 120, whatever its id.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && _vibrator.hasAmplitudeControl()) {
                        _vibrator.vibrate(
                            VibrationEffect.createOneShot(
                                duration,
                                120
                            )
                        )
                    } else {
                        _vibrator.vibrate(duration)
                    }
                }
            }
        }
    }

    /**
     * Fallback duration to simulate each predefined effect (in ms).
     */
    private fun getSimulatedEffectDuration(effectId: Int): Int {
        // EFFECT_* are compile-time int constants and are inlined, so this lookup is valid below
        // API 29. Tick gives 15 ms, heavy click 30 ms, and any unknown id 20 ms.
        return when (effectId) {
            VibrationEffect.EFFECT_CLICK, VibrationEffect.EFFECT_DOUBLE_CLICK -> 20
            VibrationEffect.EFFECT_HEAVY_CLICK -> 30
            VibrationEffect.EFFECT_TICK -> 15
            else -> 20
        }
    }

    /**
     * Fallback amplitude to simulate each predefined effect.
     */
    private fun getSimulatedEffectAmplitude(effectId: Int): Int {
        return when (effectId) {
            VibrationEffect.EFFECT_CLICK, VibrationEffect.EFFECT_DOUBLE_CLICK -> 120
            VibrationEffect.EFFECT_HEAVY_CLICK -> 255
            VibrationEffect.EFFECT_TICK -> 40
            else -> 120
        }
    }

    /**
     * Vibrates the device with a specific pattern and repeat index.
     *
     * @param pattern A list of integers representing the vibration pattern in milliseconds.
     *                The first value is the delay before the vibration starts, the second value is
     *                the duration of the first vibration, the third value is the delay before the
     *                second vibration, and so on.
     * @param repeat The index into the pattern at which to repeat the vibration pattern.
     *               -1 means to play the pattern once.
     */
    fun vibrate(
        pattern: List<Int>,
        repeat: Int
    ) {
        val longArray = LongArray(pattern.size) {
            pattern[it].toLong()
        }
        if (_vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // repeat must be -1 or a valid index into pattern, otherwise createWaveform
                // throws. With repeat 0 on [0, 100, 200], the pattern loops until cancel() is
                // called.
                _vibrator.vibrate(
                    VibrationEffect.createWaveform(
                        longArray,
                        repeat
                    ),
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build()
                )
            } else {
                _vibrator.vibrate(longArray, repeat)
            }
        }
    }

    /**
     * Vibrates the device with a specific pattern, repeat index, and intensities.
     *
     * @param pattern A list of integers representing the vibration pattern in milliseconds.
     *                The first value is the delay before the vibration starts, the second value is
     *                the duration of the first vibration, the third value is the delay before the
     *                second vibration, and so on.
     * @param repeat The index into the pattern at which to repeat the vibration pattern.
     *               -1 means to play the pattern once.
     * @param intensities A list of integers representing the intensity of each vibration in the
     *                    pattern. The values should be between 0 and 255.
     */
    fun vibrate(
        pattern: List<Int>,
        repeat: Int,
        intensities: List<Int>
    ) {
        val longArray = LongArray(pattern.size) {
            pattern[it].toLong()
        }
        // The intensities must be the same length as pattern and each must be 0..255, otherwise
        // createWaveform throws on the amplitude-control path.
        val intArray = IntArray(intensities.size) {
            intensities[it]
        }
        if (_vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (_vibrator.hasAmplitudeControl()) {
                    _vibrator.vibrate(
                        VibrationEffect.createWaveform(
                            longArray,
                            intArray,
                            repeat
                        ),
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .build()
                    )
                } else {
                    // Without amplitude control the intensities are discarded and only the timings
                    // play.
                    _vibrator.vibrate(
                        VibrationEffect.createWaveform(
                            longArray,
                            repeat
                        ),
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .build()
                    )
                }
            } else {
                // Below API 26 the intensities are ignored as well.
                _vibrator.vibrate(longArray, repeat)
            }
        }
    }
}
