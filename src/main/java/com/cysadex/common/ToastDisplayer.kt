package com.cysadex.common

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes

import com.cysadex.log.Logger

import java.lang.ref.WeakReference

/**
 * Class for showing Toast popups.
 *
 * Only one toast is shown at a time; showing a new toast cancels the current one.
 *
 * @param context which this toast will be added to
 */
class ToastDisplayer(private val context: Context) {

    /**
     * showToast should be called to show a toast containing the given text on the UI thread.
     *
     * @param resId The resourceId to be displayed in a toast
     * @param toastLength The duration should be either Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    fun showToast(@StringRes resId: Int, toastLength: Int) {
        val text = context.getString(resId)
        // Offsets of 0, 0 keep the toast centred on screen.
        showToastAt(text, 0, 0, toastLength)
    }

    /**
     * showToast should be called to show a toast containing the given text on the UI thread.
     *
     * @param message The text to be displayed in a toast.
     * @param toastLength The duration should be either Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    fun showToast(message: String, toastLength: Int) {
        showToastAt(message, 0, 0, toastLength)
    }

    /**
     * showToast should be called to show a toast containing the given template, referencing the string with ID resId.
     *
     * @param templateId The template to be displayed in a toast.
     * @param resId The id of the string referenced by the insert position in the template.
     * @param toastLength The duration should be either Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    fun showToast(@StringRes templateId: Int, @StringRes resId: Int, toastLength: Int) {
        val insertText = context.getString(resId)
        // The resolved string is passed as the format argument to the template.
        showToast(templateId, insertText, toastLength)
    }

    /**
     * showToast should be called to show a toast containing the given template, referencing the insert string.
     *
     * @param templateId The template to be displayed in a toast.
     * @param insert The text to be inserted into the template.
     * @param toastLength The duration should be either Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    fun showToast(@StringRes templateId: Int, insert: String, toastLength: Int) {
        val text = context.getString(templateId, insert)
        showToastAt(text, 0, 0, toastLength)
    }

    /**
     * showToast should be called to show a toast containing the given text on the UI thread.
     *
     * @param resId The resourceId to be displayed in a toast
     * @param xOffset The X offset, relative to center screen, to offset it by. Pass 0 for center screen.
     * @param yOffset The Y offset, relative to center screen, to offset it by. Pass 0 for center screen.
     * @param toastLength The duration should be either Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    fun showToastAt(@StringRes resId: Int, xOffset: Int, yOffset: Int, toastLength: Int) {
        val text = context.getString(resId)
        showToastAt(text, xOffset, yOffset, toastLength)
    }

    /**
     * showToast should be called to show a toast containing the given text on the UI thread.
     *
     * @param message The text to be displayed in a toast.
     * @param xOffset The X offset, relative to center screen, to offset it by. Pass 0 for center screen.
     * @param yOffset The Y offset, relative to center screen, to offset it by. Pass 0 for center screen.
     * @param toastLength The duration should be either Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    fun showToastAt(message: String, xOffset: Int, yOffset: Int, toastLength: Int) {
        log.i("showToast: $message")
        //noinspection ResourceType
        val toast = Toast.makeText(context.applicationContext, message, toastLength) ?: return
        toast.setGravity(Gravity.CENTER, xOffset, yOffset)
        styleToast(toast)
        showToastAndCancelCurrent(toast)
    }

    /**
     * showToastAtTop should be called to show a toast containing the given text on the UI thread.
     *
     * @param messageId The text to be displayed in a toast.
     * @param toastLength The duration should be either Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    fun showToastTop(@StringRes messageId: Int, toastLength: Int) {
        val message = context.getString(messageId)
        log.i("showToastAtTop: $message")
        //noinspection ResourceType
        val toast = Toast.makeText(context.applicationContext, message, toastLength) ?: return
        // The toast sits at the top edge, offset 70 pixels downwards.
        toast.setGravity(Gravity.TOP, 0, 70)
        styleToast(toast)
        showToastAndCancelCurrent(toast)
    }

    private fun showToastAndCancelCurrent(toast: Toast) {
        // The volatile field is read once, so the null check and get() act on the same reference.
        val currentToastRef = globalToastRef
        if (currentToastRef != null) {
            val currentToast = currentToastRef.get()
            // The weak reference is cleared once the old toast has been collected, and then there
            // is nothing to cancel.
            if (currentToast != null) {
                log.d("hide existing toast")
                currentToast.cancel()
            }
        }
        // The reference is stored before show(). Because it is weak, the static field does not
        // keep a finished toast alive.
        globalToastRef = WeakReference(toast)
        toast.show()
    }

    /**
     * globalToastRef is shared by every ToastDisplayer, so a new toast from any instance cancels
     * the toast shown by another.
     */
    companion object {

        private val log = Logger(ToastDisplayer::class.java)

        // We only want one of these around at a time, so guard access with a volatile reference.
        @Volatile
        private var globalToastRef: WeakReference<Toast>? = null

        /**
         * Centres the message text within the toast.
         */
        private fun styleToast(toast: Toast) {
            // toast.view can be null, and the toast is then shown unstyled. Centring is applied
            // only when the message view is a TextView.
            val toastView = toast.view
            if (toastView != null) {
                val toastMsg = toastView.findViewById<View>(android.R.id.message)
                if (toastMsg is TextView) {
                    toastMsg.gravity = Gravity.CENTER
                }
            }
        }
    }
}
