/*
 * Shows a single-choice list of callback numbers with one item preselected, and reports the tapped
 * index to an optional listener. newInstance packs the index and the numbers into the arguments
 * bundle. onCreateDialog unpacks them, picks the last item when the index is negative, and builds
 * the list. A tap logs the number, notifies the listener and dismisses the dialog. The listener is
 * a plain field and is not kept in the bundle, so a re-created instance has none until the caller
 * sets it again.
 */
package com.cysadex.settings.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger

/**
 * Displays the list of numbers one can make an outgoing CTD call from.
 */
class ChooseCallbackNumberDialog : SettingsDialog() {

    var listener: Listener? = null

    interface Listener {
        fun onCallFromSelected(item: Int)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        var selectedIndex = arguments!!.getInt(SELECTED_INDEX)
        val items = arguments!!.getStringArray(ITEMS)

        // For example, with three items and selectedIndex -1, the radio button lands on index 2.
        if (selectedIndex < 0) {
            // No number is selected, so default the radio button to the last item.
            selectedIndex = items!!.size - 1
        }

        return createDialogBuilder()
                .setTitle(getString(R.string.default_callback_number))
                .setSingleChoiceItems(items, selectedIndex) { _, which ->
                    log.user("Clicked on callback number: ${items!![which]}")
                    // With no listener set, the tap is only logged before the dialog dismisses.
                    listener?.onCallFromSelected(which)
                    dismiss()
                }.create()
    }

    override fun getAnalyticValue(): String {
        return "Outgoing CTD with"
    }

    companion object {

        private val log = Logger(ChooseCallbackNumberDialog::class.java)

        // Keys into the arguments bundle.
        private const val SELECTED_INDEX = "selectedIndex"
        private const val ITEMS = "items"

        @JvmStatic
        fun newInstance(selectedIndex: Int, items: List<String>): ChooseCallbackNumberDialog {
            val args = Bundle(2)
            args.putInt(SELECTED_INDEX, selectedIndex)
            // The list is copied into an array because the bundle stores string arrays, and
            // onCreateDialog reads it back with getStringArray.
            args.putStringArray(ITEMS, items.toTypedArray())

            val dialog = ChooseCallbackNumberDialog()
            dialog.arguments = args
            return dialog
        }
    }
}
