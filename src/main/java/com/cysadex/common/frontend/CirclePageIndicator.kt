package com.cysadex.common.frontend

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger

/**
 * Displays page indicator dots for the ViewPager it has been assigned to:
 * one unfilled dot per page, and one filled dot at the current page.
 *
 * These are drawn directly onto the canvas, based on the current ViewPager page
 * in use, and how far it has scrolled over from under this page identifier.
 */
class CirclePageIndicator(context: Context, attrs: AttributeSet)
        : View(context, attrs), ViewPager.OnPageChangeListener {

    companion object {
        /**
         * Canvas pixels, not scaled for screen density.
         */
        private const val CIRCLE_RADIUS = 8.0f
        /**
         * Distance between circle centres. With width 200 and 3 dots the first is at 100 - 24 =
         * 76, then 100 and 124.
         */
        private const val CIRCLE_GAP = 24.0f
        private val log = Logger(CirclePageIndicator::class.java)
    }

    private val activePaint: Paint =
        // so we can access the context and use it to get a color from resources
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                color = ContextCompat.getColor(context, R.color.TEXT_COLOR_SECONDARY_INVERT)
            }
    private val inactivePaint: Paint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                color = ContextCompat.getColor(context, R.color.TEXT_COLOR_PRIMARY_INVERT)
            }

    private var pageIndicator: PageIndicator? = null

    // Current state
    private var viewPager: ViewPager? = null
    private var currentPage = 0
    /**
     * Pixel offset from currentPage, taken from onPageScrolled.
     */
    private var currentOffset = 0
    private var scrollState = 0

    init {
        log.d("CirclePageIndicator constructor")
    }

    override fun onDraw(canvas: Canvas) {
        log.d("onDraw")
        super.onDraw(canvas)

        val numberToDraw: Int
        var activePageIndex: Float

        if (isInEditMode) {
            // Layout editor preview: five dots, first one active.
            numberToDraw = 5
            activePageIndex = 0f
        } else if (viewPager != null && viewPager!!.adapter != null) {
            numberToDraw = viewPager!!.adapter!!.count

            val pageWidth = viewPager!!.width
            // Integer division: with width 1080 and offset 540 this adds 0, so the filled dot
            // moves only by whole pages.
            val pageNumberScrollingTo = currentPage + currentOffset / pageWidth

            activePageIndex = pageNumberScrollingTo.toFloat()
        } else {
            log.w("No view pager $viewPager")
            // Without a pager or adapter a single dot is drawn.
            numberToDraw = 1
            activePageIndex = 0f
        }

        // Center the first circle (half of the width, minus the offset to center all circles along the width)
        val firstXPos = ((width.toFloat() / 2)
                - ((numberToDraw - 1f) * CIRCLE_GAP) / 2f)
        var xPos = firstXPos

        // Draw the unfilled circles, progressing left to right
        for (circleNum in 0 until numberToDraw) {
            log.d("Drawing unfilled circle $circleNum at x-coordinate $xPos")
            // Centred at y = radius so each circle touches the top edge of the view.
            canvas.drawCircle(xPos, CIRCLE_RADIUS, CIRCLE_RADIUS, activePaint)
            xPos += CIRCLE_GAP
        }

        // Draw the filled circle in the correct position relative to the re-sized (centered) unfilled circles
        xPos = firstXPos + CIRCLE_GAP * activePageIndex
        log.d("Drawing filled circle at x-co-ordinate $xPos")
        // Drawn after the row so it sits on top of the dot at that position.
        canvas.drawCircle(xPos, CIRCLE_RADIUS, CIRCLE_RADIUS, inactivePaint)
    }

    /**
     * Links this indicator to the given view pager and listens for its page changes
     */
    fun setViewPager(view: ViewPager, pageIndicator: PageIndicator) {
        log.d("setViewPager")

        this.pageIndicator = pageIndicator
        viewPager = view

        // setOnPageChangeListener keeps a single listener, replacing any set earlier this way.
        viewPager!!.setOnPageChangeListener(this)

        // For the case that the viewPager's content has just been set, redraw the circles
        invalidate()
    }

    override fun onPageScrollStateChanged(state: Int) {
        log.d("onPageScrollStateChanged")
        // Kept so onPageSelected can tell whether scrolling has settled.
        scrollState = state
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // positionOffset - fractional offset from the page at position
        // positionOffsetPixels - the same offset in pixels
        // position is stable, only moves when completely onto the new page
        log.d("onPageScrolled")

        // Save the current position in setup, to be accessed in onDraw()
        currentPage = position
        currentOffset = positionOffsetPixels

        invalidate()
    }

    override fun onPageSelected(position: Int) {
        // only the filled circle position requires updating on page selection as
        // the unfilled circles (and their positions) are the same, but only
        // when it has actually stopped scrolling
        log.d("onPageSelected")
        // While dragging or settling, onPageScrolled keeps currentPage up to date instead.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {

            // When we touch up on a page (position) we want to set this as the current position
            // This is because on / during scrolling we can have weird current positions, but
            // when we stop scrolling or land on a new page it should be constant
            log.d("Stopped scrolling - update the page we are showing")
            currentPage = position
            invalidate()
        }
        // Non-null here: this listener is only registered in setViewPager, which sets
        // pageIndicator first. Forwarded whatever the scroll state.
        pageIndicator!!.onSelectedPageChanged(position)
    }

}
