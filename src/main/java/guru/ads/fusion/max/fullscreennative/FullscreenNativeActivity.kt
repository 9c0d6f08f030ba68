/*
 * Shows a fullscreen native ad that was loaded earlier and stored in NativeAdHolder under its ad
 * unit id, which arrives in the launching intent. onCreate looks the ad up, builds a
 * MaxNativeAdView from a view binder, renders the ad into it and then starts the close button
 * countdown. The window is drawn edge to edge, so the close button, the app card and the media
 * view each apply the system bar and cutout insets themselves. The ad is told when it is displayed
 * and when it is hidden, but only after a successful render. The countdown is paused and resumed
 * with the activity, and the back key is swallowed, so the close button is the only way out that
 * this code provides.
 */
package guru.ads.fusion.max.fullscreennative

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import guru.ads.fusion.R
import guru.ads.fusion.max.GuruMaxFullscreenNativeAd

class FullscreenNativeActivity : AppCompatActivity() {

  companion object {
    /**
     * Key for the ad unit id extra. start writes it and onCreate reads it, so both must use this
     * same constant.
     */
    const val EXTRA_AD_UNIT_ID =
      "guru.ads.fusion.max.fullscreennative.FullscreenNativeActivity.EXTRA_AD_UNIT_ID"

    /**
     * The ad must already be stored in NativeAdHolder under adUnitId; otherwise the activity
     * finishes as soon as it is created.
     */
    fun start(activity: Activity, adUnitId: String) {
      val intent = Intent(activity, FullscreenNativeActivity::class.java).apply {
        putExtra(EXTRA_AD_UNIT_ID, adUnitId)
      }
      activity.startActivity(intent)
    }
  }

  private lateinit var nativeAdView: MaxNativeAdView
  private var ad: GuruMaxFullscreenNativeAd? = null
  /**
   * Guards the displayed and hidden callbacks so each one fires only for an ad whose renderTo
   * returned true, which keeps the two calls paired.
   */
  private var isRendered = false
  private var closeBtn: CountdownCloseButton? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    // Called before super.onCreate so the content is laid out behind the system bars; the inset
    // listeners below make up for the space this takes away.
    enableEdgeToEdge()
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_fullscreen_native)

    closeBtn = findViewById(R.id.btn_close)
    val rootLayout = findViewById<ViewGroup>(R.id.native_ad_container)

    closeBtn?.setOnCloseClickListener {
      finish()
    }
    closeBtn?.let { view ->
      ViewCompat.setOnApplyWindowInsetsListener(view) { view, windowInsets ->
        val insets = windowInsets.getInsets(
          WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )
        // The button is moved rather than padded: it is shifted down by the top inset and left by
        // the right inset, so it stays in the top-right corner clear of the status bar and notch.
        view.translationY = insets.top.toFloat()
        view.translationX = -insets.right.toFloat()
        WindowInsetsCompat.CONSUMED
      }
    }


    val adUnitId = intent.getStringExtra(EXTRA_AD_UNIT_ID)
    if (adUnitId.isNullOrEmpty()) {
      finish() // no ad unit id, finish activity
      return
    }
    // The early finish paths leave nativeAdView uninitialized and isRendered false, so
    // onPostCreate and onDestroy skip the ad callbacks.
    ad = NativeAdHolder.getFullscreenNativeAd(adUnitId)
    if (ad == null) {
      finish() // no ad, finish activity
      return
    }

    nativeAdView = createNativeAdView()
    rootLayout?.addView(nativeAdView)

    // ad was checked for null just above. If rendering fails, the failure is reported and
    // isRendered stays false, so neither the displayed nor the hidden callback runs.
    val rendered = ad!!.renderTo(nativeAdView)
    if (!rendered) {
      ad?.onActivityRenderFailed()
      finish()
      return
    }
    isRendered = true
    // The countdown starts only once the ad has rendered.
    closeBtn?.startCountdown(5)
  }

  /**
   * Maps the view ids in max_fullscreen_native_ad_layout to the SDK's asset slots, so each of
   * these ids has to exist in that layout.
   */
  private fun createNativeAdView(): MaxNativeAdView {
    val binder = MaxNativeAdViewBinder.Builder(R.layout.max_fullscreen_native_ad_layout)
    binder.setTitleTextViewId(R.id.applovin_native_title_text_view)
    binder.setBodyTextViewId(R.id.applovin_native_body_text_view)
    binder.setAdvertiserTextViewId(R.id.applovin_native_advertiser_text_view)
    binder.setIconImageViewId(R.id.applovin_native_icon_image_view)
    binder.setMediaContentViewGroupId(R.id.applovin_native_media_content_view)
    binder.setOptionsContentViewGroupId(R.id.applovin_native_options_view)
    binder.setCallToActionButtonId(R.id.applovin_native_cta_button)
    val adView = MaxNativeAdView(binder.build(), this)
    // we fullscreen AdView but we need to add padding to fullscreen ad view
    // when running on phone with cutout (notch)
    // it make sure no content overlap cutout area
    adView.findViewById<View>(R.id.native_ad_app_card)?.apply {
      ViewCompat.setOnApplyWindowInsetsListener(this) { view, windowInsets ->
        val insets = windowInsets.getInsets(
          WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )
        // The card takes the left, top and right insets but keeps its own bottom padding, so it
        // sits below the status bar and notch.
        view.setPadding(insets.left, insets.top, insets.right, view.paddingBottom)
        WindowInsetsCompat.CONSUMED
      }
    }
    adView.findViewById<View>(R.id.applovin_native_media_content_view)?.apply {
      ViewCompat.setOnApplyWindowInsetsListener(this) { view, windowInsets ->
        val insets = windowInsets.getInsets(
          WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )
        // The media view takes the left, right and bottom insets but keeps its own top padding, so
        // it stays clear of the navigation bar.
        view.setPadding(insets.left, view.paddingTop, insets.right, insets.bottom)
        WindowInsetsCompat.CONSUMED
      }
    }
    return adView
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // Consume BACK on both ACTION_DOWN and ACTION_UP
    if (event.keyCode == KeyEvent.KEYCODE_BACK) {
      return true
    }
    return super.dispatchKeyEvent(event)
  }

  /**
   * Runs after onCreate has finished, so the displayed callback is sent only after the view is
   * attached and rendered.
   */
  override fun onPostCreate(savedInstanceState: Bundle?) {
    super.onPostCreate(savedInstanceState)
    if (isRendered) {
      ad?.onActivityDisplayed()
    }
  }

  override fun onResume() {
    super.onResume()
    // Resumes the countdown while the activity is in the foreground; onPause freezes it again.
    closeBtn?.resume()
  }

  override fun onPause() {
    super.onPause()
    closeBtn?.pause()
  }

  override fun onDestroy() {
    super.onDestroy()
    // Matches onActivityDisplayed: the hidden callback is sent only when the displayed one could
    // have been sent.
    if (isRendered) {
      ad?.onActivityHidden()
    }
  }
}
