package com.ralvitix.unity.utility

/**
 * Represents the data for a vibration pattern.
 *
 * This class holds the duration, pattern, repeat, intensities, amplitude and effect for a
 * vibration.
 *
 * @property duration The duration of the vibration in milliseconds.
 * @property pattern A list of integers representing the vibration pattern in milliseconds.
 *                   The first value is the delay before the vibration starts, the second value is
 *                   the duration of the first vibration, the third value is the delay before the
 *                   second vibration, and so on.
 * @property repeat The index into the pattern at which to repeat the vibration pattern.
 *                  -1 means to play the pattern once.
 * @property intensities A list of integers representing the intensity of each vibration in the
 *                     pattern.
 * @property amplitude The amplitude of the vibration, ranging from 1 to 255.
 * @property effect The id of a predefined vibration effect, or -1 for none.
 */
data class VibrateData(
    var duration: Int = 50,
    var pattern: List<Int> = emptyList(),
    var repeat: Int = -1,
    var intensities: List<Int> = emptyList(),
    var amplitude: Int = -1,
    var effect: Int = -1
)
