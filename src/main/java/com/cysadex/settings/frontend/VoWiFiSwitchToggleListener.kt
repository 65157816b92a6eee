package com.cysadex.settings.frontend

import android.view.View
import android.widget.Switch

/**
 * An OnClickListener that proxies its click onto a Switch by toggling it.
 */
class VoWiFiSwitchToggleListener(private val voWiFiSwitch: Switch) : View.OnClickListener
{
    // toggle() fires the switch's checked-change listener, just as tapping the switch does.
    override fun onClick(view: View)
    {
        voWiFiSwitch.toggle()
    }
}
