package guru.ads.fusion.mock

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The mock network's fullscreen ad: a dialog with the ad's text, a button that counts as a click
 * and a close button. Showing it is the impression; closing it (or going back) runs the close
 * action once.
 */
internal class MockFullscreenDialog(
    private val activity: Activity,
    private val title: String,
    private val description: String,
    private val onImpressionAction: () -> Unit,
    private val onClickAction: () -> Unit,
    private val onCloseAction: () -> Unit,
) {
    private var dialog: Dialog? = null

    /** Returns false when the activity is gone or the dialog could not be shown. */
    fun show(): Boolean {
        if (activity.isFinishing || activity.isDestroyed) return false
        return runCatching {
            val content = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setBackgroundColor(Color.DKGRAY)
                addView(TextView(activity).apply { text = title; textSize = 24f; setTextColor(Color.WHITE) })
                addView(TextView(activity).apply { text = description; setTextColor(Color.WHITE) })
                addView(Button(activity).apply { text = "Ad"; setOnClickListener { onClickAction() } })
                addView(Button(activity).apply { text = "Close"; setOnClickListener { dismiss(callCloseAction = true) } })
            }
            dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
                setContentView(content)
                setOnShowListener { onImpressionAction() }
                setOnCancelListener { dismiss(callCloseAction = true) }
                show()
            }
            true
        }.getOrDefault(false)
    }

    fun dismiss(callCloseAction: Boolean) {
        val shown = dialog ?: return
        dialog = null
        runCatching { shown.dismiss() }
        if (callCloseAction) onCloseAction()
    }
}
