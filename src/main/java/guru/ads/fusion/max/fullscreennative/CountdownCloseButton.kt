/*
 * A countdown label that ticks once a second on the main looper and then turns into a close
 * control. startCountdown sets the count and restarts the single tick, and pause and resume cancel
 * and repost it.
 */
package guru.ads.fusion.max.fullscreennative

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Shows the seconds left and, once they run out, a close mark that runs the close listener. The
 * countdown runs only between resume and pause.
 */
class CountdownCloseButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatTextView(context, attrs) {
    private val handler = Handler(Looper.getMainLooper())
    private var remainingSeconds = 0
    private var onClose: (() -> Unit)? = null

    /**
     * Each tick takes a second off and reposts itself only while time remains; startCountdown(3)
     * shows 3, 2, 1, then the close mark.
     */
    private val tick = object : Runnable {
        override fun run() {
            remainingSeconds--
            update()
            if (remainingSeconds > 0) handler.postDelayed(this, 1000)
        }
    }

    init {
        // Clicks before zero are ignored, and with no listener set a click does nothing.
        setOnClickListener { if (remainingSeconds <= 0) onClose?.invoke() }
        update()
    }

    fun setOnCloseClickListener(listener: () -> Unit) {
        onClose = listener
    }

    fun startCountdown(seconds: Int) {
        remainingSeconds = seconds
        update()
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, 1000)
    }

    fun pause() {
        handler.removeCallbacks(tick)
    }

    fun resume() {
        if (remainingSeconds > 0) {
            handler.removeCallbacks(tick)
            handler.postDelayed(tick, 1000)
        }
    }

    private fun update() {
        text = if (remainingSeconds > 0) remainingSeconds.toString() else "✕"
    }
}
