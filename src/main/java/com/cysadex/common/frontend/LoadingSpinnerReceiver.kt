package com.cysadex.common.frontend

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.cysadex.common.MaxLocalBroadcastReceiver
import com.cysadex.engine.WorkItem
import com.cysadex.engine.WorkItemCategories
import com.cysadex.log.Logger
import com.cysadex.util.Strings

/**
 * Receiver which shows or hides the Activity's indeterminate progress bar
 * when it is told which categories of WorkItem are being processed.
 */
@Deprecated(message = "")
class LoadingSpinnerReceiver(private val activity: Activity) :
        MaxLocalBroadcastReceiver("com.cysadex.cp.Cable_Bahamas_Ltd_5126.DOING_WORK") {
    /**
     * While null, showOrHideSpinner always hides the spinner.
     */
    private var category: WorkItemCategories? = null
    /**
     * One flag per WorkItem category, indexed by category ordinal.
     */
    private var spinnerShowingCategories: BooleanArray =
        BooleanArray(WorkItem.NUM_CATEGORIES)

    override fun onReceive(context: Context, intent: Intent) {
        // action is the one given to the base class constructor, so other broadcasts are ignored.
        if (action == intent.action) {
            log.d("Received intent saying we are processing a WorkItem for this mailbox")
            val extras = intent.extras
            // The intent must carry extras; a missing bundle throws here.
            val categoriesString = extras!!.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.WorkItemCategories")

            // Each broadcast replaces every flag, so the latest one alone decides.
            spinnerShowingCategories = Strings.convertCommaSeparatedStringToBooleanArray(categoriesString)
            showOrHideSpinner()
        }
    }

    /**
     * Work out whether to show the indeterminate progress bar (a.k.a. "Thinking"
     * spinner) in the Activity Title Bar. Should be shown if the latest intent
     * says there is work in this receiver's category.
     * Thinking bar should be hidden if no category is set
     */
    private fun showOrHideSpinner() {
        log.d("showOrHideSpinner")

        var shouldShowSpinner: Boolean

        if (category != null) {
            log.d("Decide whether to show spinner for category $category")
            // The ordinal must be below the length of the array the last broadcast produced.
            shouldShowSpinner = spinnerShowingCategories[category!!.ordinal]
        } else {
            shouldShowSpinner = false
        }

        activity.setProgressBarIndeterminateVisibility(shouldShowSpinner)
    }

    companion object {
        private val log = Logger(LoadingSpinnerReceiver::class.java)
    }
}
