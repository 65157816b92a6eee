/*
 * Lets a favourite avatar be dragged out of the overlay bar and dropped to place a call. startDrag
 * stores the favourite's number and arms a threshold drag handler, which onInterceptTouchEvent
 * then lets claim the gesture. Each position update invalidates the layout, so dispatchDraw
 * repaints the dragged view at the handler's draw coordinates on top of the children. On drop,
 * onDragEnd compares the drop x with the call-area edge and either dials the stored number or
 * shows a toast, then fades the labels back in. setOverlayMaster has to run before labels animate
 * or a drop ends, because inCallOverlay is dereferenced with !! there.
 */
package com.cysadex.overlay.ui

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.call.NativeTelephonyUtils
import com.cysadex.common.ToastDisplayer
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger
import com.cysadex.overlay.drag.FavouriteDragDelegate
import com.cysadex.overlay.drag.InterceptingDragHandler
import com.cysadex.overlay.drag.OnDragEndListener
import com.cysadex.overlay.drag.OnDragUpdateListener
import com.cysadex.overlay.drag.ThresholdDragHandler

import org.koin.core.component.KoinComponent

private val log = Logger(OverlayLayout::class.java)

class OverlayLayout : FrameLayout, FavouriteDragDelegate, OnDragUpdateListener, OnDragEndListener, KoinComponent {

    private var inCallOverlay: InCallOverlay? = null
    private var number: String? = null
    private var overlayFavouritesBar: View? = null

    var recyclerView: RecyclerView? = null

    // The layout passes itself as all three constructor arguments, so the handler reports back
    // through this class's startDrag, position-update and end callbacks.
    private val dragHandler: InterceptingDragHandler = object : ThresholdDragHandler(this, this, this) {

        override fun isDragOverThreshold(event: MotionEvent, startDragRawX: Float, startDragRawY: Float): Boolean {
            val xDelta = Math.abs(event.rawX - startDragRawX)
            val yDelta = Math.abs(event.rawY - startDragRawY)
            // Example with a start at (100, 100): a move to (140, 120) gives xDelta 40 ≥ 30 and 40
            // ≥ 20 × 0.75 = 15, so it counts as a drag. A move to (135, 150) gives 35 < 50 × 0.75
            // = 37.5, so it does not.
            val draggingHorizontally = xDelta >= DRAG_HORIZONTAL_THRESHOLD && xDelta >= yDelta * DRAG_HORIZONTAL_FACTOR

            if (draggingHorizontally) {
                // Labels fade out on every call that returns true, so they are hidden while the
                // drag is in progress.
                animateLabelsToAlpha(0f)
            }

            return draggingHorizontally
        }

    }

    // Fades over 250 ms the name view of each favourite whose holder is currently bound, plus the
    // view-all-contacts label. Positions with no bound holder return null and are skipped. This
    // needs recyclerView with an adapter and inCallOverlay to be set.
    private fun animateLabelsToAlpha(endAlpha: Float) {
        for (i in 0 until recyclerView!!.adapter!!.itemCount) {
            val viewHolder = recyclerView?.findViewHolderForAdapterPosition(i)
            if (viewHolder != null) {
                (viewHolder as? OverlayFavouritesAdapter.OverlayFavouriteViewHolder)!!.nameView.animate().setDuration(250L).alpha(endAlpha)
            }
        }

        inCallOverlay!!.overlayLabelViewAllContacts.animate().setDuration(250L).alpha(endAlpha)
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    fun setOverlayMaster(newInCallOverlay: InCallOverlay) {
        inCallOverlay = newInCallOverlay
    }

    override fun onFinishInflate() {
        // Cached so that onDragEnd can read the bar's right edge when it places the call area.
        overlayFavouritesBar = findViewById(R.id.overlay_bar)
        super.onFinishInflate()
    }

    // The drag handler gets the event first. Once it returns true, children stop receiving the
    // gesture.
    override fun onInterceptTouchEvent(event: MotionEvent) =
            dragHandler.onInterceptTouchEvent(event) || super.onInterceptTouchEvent(event)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        dragHandler.handleEvent(event)
        // Always consume the event
        return true
    }

    override fun startDrag(dragSource: View, numberForDraggedFavourite: String?, startDragRawX: Float, startDragRawY: Float) {
        log.d("Starting drag intercept")
        // Kept until endDrag clears it; onDragEnd reads it to decide what to dial.
        number = numberForDraggedFavourite
        dragHandler.startDrag(dragSource, startDragRawX, startDragRawY)
    }

    override fun endDrag() {
        log.d("Ending drag")
        dragHandler.endDrag()
        number = null
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Children are drawn first, so the dragged bubble paints over them. It is only drawn while
        // the handler has a drag source.
        super.dispatchDraw(canvas)

        dragHandler.dragSource?.let { favSource ->
            val drawX = dragHandler.drawX
            val drawY = dragHandler.drawY

            // Draw the overlay favourite bubble at the position it's currently supposed to be at.
            canvas.save()
            canvas.translate(drawX, drawY)
            favSource.draw(canvas)
            canvas.restore()
        }
    }

    override fun onDragPositionUpdate() {
        // Each reported move forces a redraw, which moves the bubble through dispatchDraw.
        invalidate()
    }

    override fun onDragEnd(endX: Float, endY: Float) {
        log.user("Dropped avatar at $endX, $endY")

        val favSource = dragHandler.dragSource
        val overlayWidth = context.resources.getDimension(R.dimen.overlay_bar_width).toInt()
        // Example: with the bar's right edge at 1080 and an overlay width of 200, the edge is 880.
        // For a 120-wide source, a drop is accepted at x < 820, so 800 calls and 850 is ignored.
        val callAreaEdge = overlayFavouritesBar!!.right - overlayWidth
        if (favSource != null && endX < callAreaEdge - favSource.width / 2) {
            log.user("Dragged $number to start a call")
            // A null or empty number shows a toast instead of dialling, but the overlay still
            // collapses in both branches.
            if (!number.isNullOrEmpty()) {
                AnalyticsAgent.logEvent("Overlay Favourite Call", "Overlay Favourite Dragged", true)
                NativeTelephonyUtils.makeNativeCall(context, number!!, null, null)
            } else {
                log.w("Dragged favourite with no associated phone number - don't call them.")
                ToastDisplayer(context).showToast(context.getString(R.string.overlay_unable_to_call_favourite_without_number), Toast.LENGTH_SHORT)
            }
            inCallOverlay!!.collapse()
        } else {
            log.user("Dropped avatar outside call area, ignore")
        }
        // Runs whether or not the drop landed in the call area, undoing the fade from
        // isDragOverThreshold.
        animateLabelsToAlpha(1f)
    }

    companion object {
        // Minimum horizontal distance moved before a horizontal drag starts
        private const val DRAG_HORIZONTAL_THRESHOLD = 30f

        // Multiplication factor to apply to the vertical distance moved when determining whether to start a horizontal drag
        private const val DRAG_HORIZONTAL_FACTOR = 0.75f
    }

}
