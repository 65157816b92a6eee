/*
 * Shows a share dialog with two choices, photo and video or document, and reports the tapped
 * choice to a SelectListener. Each choice button passes its option constant and then closes the
 * dialog. Cancel closes it without a callback.
 */
package com.cysadex.im.share

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import com.cysadex.common.frontend.MaxDialogFragment
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

class FileShareDialog : MaxDialogFragment() {
    /**
     * Must be set through setSelectListener before a choice is tapped, because the click handlers
     * dereference it with !!.
     */
    private var selectListener: SelectListener? = null

    interface SelectListener {
        fun onOptionSelected(option: Int)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        val inflater = LayoutInflater.from(activity)
        val customTitleView = inflater.inflate(R.layout.dialog_file_share, null)
        val photoAndVideo = customTitleView.findViewById<Button>(R.id.button_photo_and_video)
        val document = customTitleView.findViewById<Button>(R.id.button_document)

        // The choice buttons sit inside the custom view rather than being dialog buttons, so the
        // handlers below close the dialog themselves.
        val alertDialog = AlertDialog.Builder(activity).setTitle(R.string.dialog_title_file_share)
                .setView(customTitleView)

                .setNegativeButton(getString(R.string.global_Cancel),
                        { _, _ -> })
                .create()

        photoAndVideo.setOnClickListener {
            selectListener!!.onOptionSelected(OPTION_PHOTO_AND_VIDEO)
            alertDialog.dismiss()
        }

        document.setOnClickListener {
            selectListener!!.onOptionSelected(OPTION_DOCUMENT)
            alertDialog.dismiss()
        }

        return alertDialog
    }

    fun setSelectListener(clickListener: SelectListener) {
        this.selectListener = clickListener
    }

    companion object {
        const val TAG = "com.cysadex.im.fileshare.FileShareDialog"
        /**
         * Values passed to onOptionSelected: 0 for photo and video, 1 for document.
         */
        const val OPTION_PHOTO_AND_VIDEO = 0
        const val OPTION_DOCUMENT = 1
    }
}
