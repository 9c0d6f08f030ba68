/*
 * Checks how VibrationHandler turns a command name and a JSON argument into a vibration. It
 * compares the segments Robolectric's vibrator recorded against those of an effect built directly
 * with VibrationEffect. The handler is one shared instance, re-initialized with a fresh Activity
 * before each test, with amplitude control switched on.
 */
package com.ralvitix.unity.utility

import android.app.Activity
import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
class VibrationHandlerTest {
    private val handler = VibrationHandler.getInstance()
    private lateinit var vibrator: Vibrator

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        shadowOf(vibrator).setHasAmplitudeControl(true)
        handler.initialize(activity)
    }

    /** The segments of the last VibrationEffect played, as Robolectric's vibrator recorded them. */
    private fun lastSegments(): Any =
        ShadowVibrator::class.java.getDeclaredField("vibrationEffectSegments")
            .apply { isAccessible = true }.get(null)!!.toString()

    /**
     * The shadow keeps the last played segments in a private static field, read by reflection, so
     * both sides are compared as the text of their segment lists.
     */
    private fun segmentsOf(effect: VibrationEffect) = (effect as VibrationEffect.Composed).segments.toString()

    @Test
    fun effectIdPlaysThePredefinedEffect() {
        // When effect is given, the test expects the predefined effect that 2 is paired with here,
        // EFFECT_TICK, and the pattern beside it to be ignored.
        handler.vibrate("Vibrate", """{"effect":2,"pattern":[0,10]}""")
        assertEquals(segmentsOf(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK)), lastSegments())
    }

    @Test
    fun patternWithIntensitiesPlaysAnAmplitudeWaveform() {
        handler.vibrate("Vibrate", """{"pattern":[0,100,50,100],"intensities":[0,255,0,80],"repeat":-1}""")
        assertEquals(
            segmentsOf(VibrationEffect.createWaveform(longArrayOf(0, 100, 50, 100), intArrayOf(0, 255, 0, 80), -1)),
            lastSegments()
        )
    }

    @Test
    fun patternAlonePlaysATimingsWaveform() {
        // Without intensities, the pattern becomes a timings-only waveform, and repeat 2 is passed
        // through to the vibrator.
        handler.vibrate("Vibrate", """{"pattern":[0,30,20,30],"repeat":2}""")
        assertEquals(segmentsOf(VibrationEffect.createWaveform(longArrayOf(0, 30, 20, 30), 2)), lastSegments())
        assertEquals(2, shadowOf(vibrator).repeat)
    }

    @Test
    fun durationPlaysAOneShotWithTheAmplitudeOrTheDefault() {
        handler.vibrate("Vibrate", """{"duration":120,"amplitude":200}""")
        assertEquals(segmentsOf(VibrationEffect.createOneShot(120, 200)), lastSegments())
        // With amplitude control off and an empty object, the handler falls back to a 50 ms
        // one-shot at DEFAULT_AMPLITUDE.
        shadowOf(vibrator).setHasAmplitudeControl(false)
        handler.vibrate("Vibrate", "{}")
        assertEquals(segmentsOf(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE)), lastSegments())
        assertFalse(handler.hasAmplitudeControl())
    }

    @Test
    fun cancelStopsAndUnknownCommandsAreIgnored() {
        handler.vibrate("Vibrate", """{"duration":5000}""")
        // The unknown command Buzz leaves the 5000 ms vibration in place, which the milliseconds
        // check shows; Cancel then stops it.
        handler.vibrate("Buzz", """{"duration":10}""")
        assertEquals(5000L, shadowOf(vibrator).milliseconds)
        assertTrue(shadowOf(vibrator).isVibrating)
        handler.vibrate("Cancel", "{}")
        assertFalse(shadowOf(vibrator).isVibrating)
    }
}
