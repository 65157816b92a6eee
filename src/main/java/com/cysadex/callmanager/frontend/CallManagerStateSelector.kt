package com.cysadex.callmanager.frontend

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

import com.cysadex.callmanager.SimpleICM
import com.cysadex.log.Logger

/**
 * Wrapper view for CallManagerStatusRowNotTinted rows that marks the row matching a profile as selected.
 */
class CallManagerStateSelector(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    /**
     * Set the selected status row based on the given SimpleICMProfile.
     */
    fun setCorrectSelection(profile: SimpleICM.SimpleICMProfile) {
        log.d("Set selection to ${profile.name}")
        for (i in 0..childCount - 1) {
            val child = getChildAt(i)
            // Children of any other type are left untouched.
            if (child is CallManagerStatusRowNotTinted) {
                val row = child
                var selected = false
                if (profile.name == row.profileName) {
                    log.d("Set View corresponding to ${profile.name} to be selected")
                    selected = true
                }
                // Every row is assigned, not only the match, so a previously selected row is
                // cleared; if several rows share the profile name, all are selected.
                row.isSelected = selected
            }
        }
    }

    companion object {
        private val log = Logger(CallManagerStateSelector::class.java)
    }
}
