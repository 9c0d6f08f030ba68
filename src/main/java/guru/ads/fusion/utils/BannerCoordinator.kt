/*
 * Pads a banner's content view by window insets when the show request asks for safe-area
 * compatibility, through an inset listener that recomputes padding on every inset dispatch.
 */
package guru.ads.fusion.utils

import android.os.Build
import android.view.View
import android.view.Window
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import guru.ads.fusion.core.banner.BannerShowRequest

@Suppress("deprecation")
internal class BannerCoordinator {
    companion object {
        // helper for handle windows insets for banner view
        fun compatWindowInsets(
            window: Window,
            content: View,
            request: BannerShowRequest?
        ) {
            // A null request or a null compatSafeArea returns here, so the listener is installed
            // only when the flag is true.
            val compatSafeArea = request?.compatSafeArea ?: return
            if (!compatSafeArea) {
                return
            }
            val windowInsetsController = WindowInsetsControllerCompat(window, content)

            // Above API level R, with bars not set to appear transiently on swipe, the padding
            // covers status bar, navigation bar and cutout; in every other case only the cutout.
            ViewCompat.setOnApplyWindowInsetsListener(content) { v, windowInsets ->
                val typeMask = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R &&
                    windowInsetsController.systemBarsBehavior != WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                ) {
                    WindowInsetsCompat.Type.statusBars() or
                            WindowInsetsCompat.Type.navigationBars() or
                            WindowInsetsCompat.Type.displayCutout()
                } else {
                    WindowInsetsCompat.Type.displayCutout()
                }
                val insets = windowInsets.getInsets(typeMask)
                v.setPadding(insets.left, insets.top, insets.right, insets.bottom)
                // Returning CONSUMED keeps these insets from reaching the view's children, so they
                // are not padded a second time.
                WindowInsetsCompat.CONSUMED
            }
        }
    }
}
