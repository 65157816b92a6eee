package com.cysadex.common.android

import android.app.Activity
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat

object InputMethod {
    /*********************************************
     * Utility methods to show and hide the keyboard.

     * hideSoftInput(activity) and hideSoftInputIfAcceptingText use activity.getCurrentFocus()

     * Use these hide methods near the when onPause is called where necessary to hide
     * the keyboard (e.g. if the user rotates the screen the keyboard will get hidden but
     * shown automatically when the activity is recreated)

     * Warning: using getCurrentFocus above may return hidden views in some cases (for eg)
     * signin / signout.

     */
    @JvmStatic
    fun showSoftInput(activity: Activity, view: View) {
        // SHOW_IMPLICIT marks this as an implicit request, so a later HIDE_NOT_ALWAYS call may
        // still hide the keyboard.
        val imm = getInputMethodManager(activity)
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    @JvmStatic
    fun hideSoftInput(activity: Activity) {
        // currentFocus is null when nothing in the window has focus, and then no hide is
        // requested.
        val focus = activity.currentFocus
        if (focus != null) {
            val imm = getInputMethodManager(activity)
            // HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
            imm.hideSoftInputFromWindow(focus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    @JvmStatic
    fun hideSoftInput(activity: Activity, view: View) {
        val imm = getInputMethodManager(activity)
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun hideSoftKeyboardIfFullScreen(activity: Activity, view: View) {
        val imm = getInputMethodManager(activity)
        // Hides only when the input method fills the screen, as in extract mode. A keyboard that
        // leaves the layout visible stays up.
        if (imm.isFullscreenMode) {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

    }

    /**
     * This method should only be called from an activity where the 'current focus' view does not respond
     * to finish input events. We assume that if the IMM is accepting text (likely from our focussed view) then we
     * can hide the keyboard assuming that it was put there by our focussed view. If there is not a focussed view or
     * if the IMM is not accepting text already then we will not do anything.
     *
     * @param activity
     */
    @JvmStatic
    fun hideSoftInputIfAcceptingText(activity: Activity) {

        val imm = getInputMethodManager(activity)
        // When no editor is accepting text, nothing is hidden, even if a view has focus.
        if (imm.isAcceptingText) {
            val view = activity.currentFocus
            if (view != null) {
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
    }


    @JvmStatic
    fun hideSoftInputUsingApplicationToken(activity: Activity, view: View) {
        val imm = getInputMethodManager(activity)
        // Uses the token of the top-level window of the view's hierarchy, not the view's own
        // window.
        imm.hideSoftInputFromWindow(view.applicationWindowToken, 0)
    }

    private fun getInputMethodManager(activity: Activity): InputMethodManager {
        // The !! throws NullPointerException if the system returns no InputMethodManager.
        return ContextCompat.getSystemService(activity, InputMethodManager::class.java)!!
    }
}
