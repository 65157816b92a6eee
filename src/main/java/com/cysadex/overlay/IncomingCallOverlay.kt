/*
 * Displays a centred overlay window with call-diversion text while an incoming call carries
 * diversion information. During construction it installs a glass delegate, re-syncs the glass on
 * every layout change, binds the views and registers a forever observer on the repository's live
 * incoming call. It then posts the window add to the handler. The observer is the only path that
 * makes the overlay visible, because the show override does nothing. A container click or a
 * released back key hides the layout without removing the window, and destroy must run to detach
 * the observer.
 */
package com.cysadex.overlay

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.cysadex.call.IncomingCall
import com.cysadex.call.IncomingNativeCallRepository
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger
import com.cysadex.overlay.ui.BaseOverlay
import com.cysadex.overlay.ui.Glass
import org.koin.core.component.KoinComponent
import org.koin.core.scope.Scope

class IncomingCallOverlay(context: Context) : BaseOverlay(
    context,
    R.layout.overlay_incoming_call,
    WINDOW_GRAVITY
), KoinComponent {
    companion object {
        private val log = Logger(IncomingCallOverlay::class.java)
        private const val WINDOW_GRAVITY = Gravity.CENTER
    }

    /**
     * Koin instance used to resolve the repository lazily, which first happens in setupObservers
     * during init.
     */
    private val rootScope = getKoin()

    private val incomingCallRepository: IncomingNativeCallRepository by lazy {
        rootScope.get()
    }

    private lateinit var incomingCallOverlayContainer: ConstraintLayout
    private lateinit var diversionInfo: TextView

    /**
     * Runs for every new value of the live incoming call. A non-null diversion fills the text,
     * makes the layout visible and calls the base show directly, because this class's show
     * override does nothing. A null call, or a call without diversion, hides the layout.
     */
    private val incomingCallObserver = object : Observer<IncomingCall?> {
        override fun onChanged(call: IncomingCall?) {

            if(call?.diversion != null) {
                log.i("Have diversion information to display, show the incoming call overlay")
                diversionInfo.text = call?.diversion
                overlayLayout.visibility = View.VISIBLE
                super@IncomingCallOverlay.show()
            } else {
                log.i("No diversion information to display, hide the incoming call overlay")
                overlayLayout.visibility = View.GONE
            }
        }
    }

    init {
        log.i("Creating IncomingCallOverlay")
        setupGlassDelegate(OverlayGlassDelegate())

        // Keeps the glass in step with the overlay's bounds, for example when new diversion text
        // changes the width of the content-sized window.
        overlayLayout.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateGlass()
        }

        // Views are bound before the observer is registered because observeForever can deliver the
        // current value at once, and the observer writes to diversionInfo.
        setupViews()
        setupObservers()

        // Posting defers adding the window until after the constructor has finished.
        handler.post {
            addOverlay()
        }

    }

    override fun destroy() {
        // observeForever is not tied to a lifecycle, so without this call the repository keeps
        // this overlay reachable after destroy.
        removeObservers()
        super.destroy()
    }

    private fun setupViews() {
        incomingCallOverlayContainer = overlayLayout.findViewById(R.id.overlay_incoming_call_container)
        diversionInfo = overlayLayout.findViewById(R.id.overlay_incoming_call_diversion)

        incomingCallOverlayContainer.setOnClickListener {
            log.user("Clicked to dismiss the incoming call overlay")
            collapse()
        }
    }

    private fun setupObservers() {
        incomingCallRepository.liveIncomingCall.observeForever(incomingCallObserver)
    }

    private fun removeObservers() {
        incomingCallRepository.liveIncomingCall.removeObserver(incomingCallObserver)
    }

    /**
     * Builds a content-sized window that shows over the lock screen and is neither touchable nor
     * focusable. Touch and key events that reach OverlayGlassDelegate are dispatched to the layout
     * from there.
     */
    private fun addOverlay() {
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            OverlayUtils.getOverlayType(false),
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = glassGravity
        params.x = 0
        params.y = 0
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT

        windowManager.addView(overlayLayout, params)
    }

    /**
     * Only hides the layout when the base class reports it shown. The window stays attached, so a
     * later diversion value can make it visible again.
     */
    override fun collapse() {
        if(shown) {
            log.i("Hide overlay")
            overlayLayout.visibility = View.GONE
        }
    }

    override fun show() {
        // The overlay is only shown by the incoming call observer
    }

    /**
     * Receives events through Glass.GlassTarget. Touch events are forwarded unchanged to the
     * overlay layout.
     */
    private inner class OverlayGlassDelegate : Glass.GlassTarget {
        override fun dispatchTouchEvent(touchEvent: MotionEvent): Boolean {
            log.v("Intercepted touch event: $touchEvent")
            return overlayLayout.dispatchTouchEvent(touchEvent)
        }

        override fun dispatchKeyEventPreIme(keyEvent: KeyEvent): Boolean {
            log.v("Intercepted key press event: $keyEvent")
            // Only the release of back is consumed and collapses the overlay; the key-down and all
            // other keys return false.
            if (keyEvent.keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
                collapse()
                return true
            }
            return false
        }
    }
}
