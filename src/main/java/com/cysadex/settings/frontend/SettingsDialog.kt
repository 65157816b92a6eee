/*
 * Base for settings dialogs that logs a "Cancelled" analytics event, tagged with each subclass's
 * value, when the dialog is cancelled or its default Cancel button is pressed.
 */
package com.cysadex.settings.frontend

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.ContextThemeWrapper
import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.frontend.MaxDialogFragment
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

abstract class SettingsDialog : MaxDialogFragment() {
    protected abstract fun getAnalyticValue(): String

    /**
     * A subclass that sets its own negative button replaces this listener, so its Cancel click no
     * longer logs the event, though back-button cancels still do through onCancel.
     */
    protected fun createDialogBuilder(): AlertDialog.Builder {
        val context = ContextThemeWrapper(activity, R.style.dialogRadioButtons)
        return AlertDialog.Builder(context)
            .setNegativeButton(R.string.global_Cancel) { _, _ -> cancelAnalytic() }
    }


    private fun cancelAnalytic() {
        AnalyticsAgent.logEvent(
            "Setting changed",
            "Setting changed",
            getAnalyticValue(),
            "Cancelled",
            "Cancelled"
        )
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        cancelAnalytic()
    }
}
