package com.cysadex.callmanager.frontend

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.util.frontend.ViewUtils

class CallManagerForwardingNumberView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /** The forwarding number currently in settings.  */
    @JvmField var forwardingNumber: String? = null

    private val title: TextView
    private val summary: TextView

    init {
        // Attaching to this view makes the inflated layout's children children of this
        // LinearLayout, and the returned view is this one, so the lookups below search it.
        val view = LayoutInflater.from(context).inflate(R.layout.call_manager_forwarding_number, this, true)

        title = view.findViewById(R.id.forwarding_number_title)
        summary = view.findViewById(R.id.forwarding_number_summary)
    }

    /**
     * Title and summary are also passed to ViewUtils so that their appearance follows the enabled
     * state.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        ViewUtils.changeVisualAppearance(enabled, title, summary, null)
    }

    fun setSummary(number: String?) {
        // We always want to put the summary into a two line preference that
        // looks the same as the others on screen, so it always needs to take a
        // line of text. With no number we keep its space but make it invisible.
        if (number.isNullOrEmpty()) {
            summary.visibility = View.INVISIBLE
        } else {
            summary.text = number
            summary.visibility = View.VISIBLE
        }
    }
}
