package guru.ads.fusion.mock

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

/**
 * The mock network's banner: a card with the ad unit id and placement; tapping it is a click, its
 * close mark runs the close action.
 */
internal class MockBannerCardView(
    context: Context,
    private val adUnitId: String,
    onClickAction: () -> Unit,
    onCloseAction: () -> Unit,
) : FrameLayout(context) {
    private val label = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
    }

    init {
        setBackgroundColor(Color.DKGRAY)
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(TextView(context).apply {
            text = "×"
            setTextColor(Color.WHITE)
            setPadding(24, 0, 24, 0)
            setOnClickListener { onCloseAction() }
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.TOP))
        setOnClickListener { onClickAction() }
        updatePlacement(null)
    }

    fun updatePlacement(placement: String?) {
        label.text = "Mock Banner  $adUnitId  placement: ${placement ?: "none"}"
    }
}
