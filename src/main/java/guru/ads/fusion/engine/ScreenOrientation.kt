/*
 * Lint-only marker for Ints holding one of the listed Configuration orientations; source retention
 * keeps it out of class files.
 */
package guru.ads.fusion.engine

import android.content.res.Configuration
import androidx.annotation.IntDef

/**
 * A Configuration.ORIENTATION_* value.
 */
@IntDef(
    Configuration.ORIENTATION_UNDEFINED,
    Configuration.ORIENTATION_PORTRAIT,
    Configuration.ORIENTATION_LANDSCAPE
)
@Retention(AnnotationRetention.SOURCE)
annotation class ScreenOrientation
