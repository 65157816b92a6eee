/*
 * Turns taps and long presses on ClickableSpan text in a TextView into span clicks. On ACTION_DOWN
 * over a span it schedules a click after the long-press timeout. On ACTION_UP it clicks at once,
 * unless that delayed click already fired, which isLongPressed records. Touches outside any span,
 * cancelled gestures and other actions clear the pending work where needed and fall through to
 * LinkMovementMethod. One lazily created instance is shared by every TextView that uses
 * getInstance.
 */
package com.cysadex.im.frontend

import android.os.Handler
import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.TextView
import com.cysadex.util.frontend.ViewUtils

class IMRecipientMovementMethod : LinkMovementMethod() {

    private val longClickTime: Long = ViewConfiguration.getLongPressTimeout().toLong()
    /**
     * Handler() binds to the looper of the thread that builds the instance, so delayed clicks run
     * on that thread.
     */
    private val longClickHandler: Handler = Handler()
    /**
     * This state is shared across all widgets using the single instance.
     */
    private var isLongPressed: Boolean = false

    companion object {
        private var instance: IMRecipientMovementMethod? = null

        @JvmStatic
        fun getInstance(): IMRecipientMovementMethod {
            // The instance is created lazily without locking.
            if (null == instance)
                instance = IMRecipientMovementMethod()
            return instance!!
        }

    }

    override fun onTouchEvent(widget: TextView?, buffer: Spannable?, event: MotionEvent?): Boolean {
        val maybeHandled = when (event!!.action) {
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture drops any pending long-press click.
                longClickHandler.removeCallbacksAndMessages(null)
                false // Call super to allow the TextView to finish off the touch event
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN -> {

                // Touch coordinates are moved into layout space by subtracting padding and adding
                // scroll. For example, x=50 with paddingLeft 10 and scrollX 30 gives 70.
                var x = event.x
                var y = event.y

                x -= widget!!.totalPaddingLeft
                y -= widget.totalPaddingTop

                x += widget.scrollX
                y += widget.scrollY

                val layout = widget.layout
                val line = layout.getLineForVertical(y.toInt())
                val off = layout.getOffsetForHorizontal(line, x)

                // Only the first ClickableSpan found at the touched character offset is used.
                val spans: Array<ClickableSpan> = ViewUtils.getSpans(buffer, off, off, ClickableSpan::class.java)
                if (spans.isNotEmpty()) {
                    // Clears any earlier pending click so that repeated DOWN events cannot fire
                    // twice.
                    longClickHandler.removeCallbacksAndMessages(null)
                    val recipientSpan = spans[0]
                    if (event.action == MotionEvent.ACTION_UP) {
                        // After a long press has already clicked, the following UP does not click
                        // again. The flag is then reset for the next gesture.
                        if (!isLongPressed) {
                            recipientSpan.onClick(widget)
                        }
                        isLongPressed = false
                    } else {
                        // A press held for the long-press timeout clicks the span
                        longClickHandler.postDelayed(
                            {
                                recipientSpan.onClick(widget)
                                // Records that the span was clicked so that the matching ACTION_UP
                                // skips its click.
                                isLongPressed = true
                            },
                            longClickTime
                        )
                    }
                    // Consumes the event without calling super, so LinkMovementMethod does not
                    // click the span a second time.
                    true
                } else {
                    longClickHandler.removeCallbacksAndMessages(null)
                    isLongPressed = false
                    // Touching outside any span clears the link selection and resets the
                    // long-press state.
                    Selection.removeSelection(buffer)
                    false // Call super to allow the TextView to finish off the touch event
                }
            }
            else -> false // Call super to allow the TextView to finish off the touch event
        }
        return if (maybeHandled) {
            maybeHandled
        } else {
            super.onTouchEvent(widget, buffer, event)
        }
    }
}
