/*
 * A single-choice dialog for the NotifyWhen setting. newInstance stores the transcription flag and
 * the enum ordinal in the arguments. onCreateDialog rebuilds the enum from them, gets the option
 * labels for that flag, and preselects the matching row. When a row is tapped, its index is mapped
 * back to a NotifyWhen value, passed to the listener, and the dialog closes.
 */
package com.cysadex.settings.frontend

import android.app.Dialog
import android.os.Bundle

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.settings.NotifyWhen

class NotifyWhenDialog : SettingsDialog() {

    interface Listener {
        fun onNotifyWhenSelected(notifyWhen: NotifyWhen)
    }

    var listener: Listener? = null

    companion object {
        @JvmStatic
        fun newInstance(showTranscriptions: Boolean, notifyWhen: NotifyWhen): NotifyWhenDialog {
            val dialog = NotifyWhenDialog()

            val args = Bundle(2)
            args.putBoolean("showTranscriptions", showTranscriptions)
            // Stored as an ordinal and read back by indexing enumValues, so the enum's constant
            // order must stay the same between saving and restoring.
            args.putInt("notifyWhen", notifyWhen.ordinal)
            dialog.setArguments(args)

            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        val args = getArguments()!!

        val showTranscriptions = args.getBoolean("showTranscriptions")
        val notifyWhen = enumValues<NotifyWhen>()[args.getInt("notifyWhen")]

        val strings = NotifyWhen.getStrings(activity!!, showTranscriptions)

        return createDialogBuilder()
                .setTitle(R.string.settings_notifywhen_title)
                .setSingleChoiceItems(
                        strings,
                        notifyWhen.getIndex(showTranscriptions)
                ) { _, i ->
                    listener?.onNotifyWhenSelected(NotifyWhen.notifyWhenForIndex(i, showTranscriptions))
                    // Tapping a row both commits the choice and closes the dialog, so no confirm
                    // button is needed.
                    dismiss()
                }.create()
    }

    /**
     * A fixed label for this dialog, returned through the base class hook.
     */
    override fun getAnalyticValue(): String {
        return "Notify me when"
    }
}
