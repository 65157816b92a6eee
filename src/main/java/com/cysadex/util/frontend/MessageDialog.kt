package com.cysadex.util.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

/**
 * {@link DialogFragment} which presents the user with a simple AlertDialog.
 * It can be initialised using the builder methods to set the Title, Message, Button.
 * A button click listener can also be provided for the button.
 */
class MessageDialog : DialogFragment() {

    companion object {
        /**
         * Used as the fragment manager tag when MessageActivity shows the dialog.
         */
        const val TAG = "com.cysadex.login.DialogFragment"
    }

    /**
     * These are held only in fields set by the builder methods, so they must be set before show();
     * onCreateDialog reads them once.
     */
    private var title: String? = null
    private var clickListener: DialogInterface.OnClickListener? = null
    private var message: String? = null

    /**
     * Builds the Dialog when the fragment is created.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The base dialog is discarded; the AlertDialog built below is what gets shown.
        super.onCreateDialog(savedInstanceState)
        return AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.global_OK, clickListener)
            .create()
    }

    /**
     * Set the Click listener for the button so that a method can be performed when the button is clicked
     * @param clickListener
     */
    fun setClickListener(clickListener: DialogInterface.OnClickListener): MessageDialog {
        // Each setter returns this so the calls can be chained before show().
        this.clickListener = clickListener
        return this
    }

    /**
     * Set the message to be displayed - this can be any string
     * @param message
     */
    fun setMessage(message: String): MessageDialog {
        this.message = message
        return this
    }

    /**
     * Set the title of the dialog
     * @param title
     */
    fun setTitle(title: String): MessageDialog {
        this.title = title
        return this
    }
}
