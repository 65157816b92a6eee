package com.cysadex.settings.frontend

import android.content.DialogInterface

/**
 * Click listener for the "No" button in the "Changed your SIM card dialog"
 */
internal object ChangedSimNoClickListener : DialogInterface.OnClickListener
{
    // Only logs the choice. The button press itself dismisses the dialog.
    override fun onClick(di: DialogInterface, i: Int)
    {
        SettingsFragment.log.user("Clicked 'No' on the 'Changed your SIM card?' dialog.")
    }
}
