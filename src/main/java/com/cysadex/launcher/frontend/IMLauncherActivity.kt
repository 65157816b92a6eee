/*
 * Launcher entry point that opens the chat tab and marks the intent with the IM notification
 * action.
 */
package com.cysadex.launcher.frontend

import android.content.Intent

import com.cysadex.global.frontend.TabEnum

class IMLauncherActivity : LauncherActivity() {
    override val startingIntent: Intent?
        get() = getTabIntent(this, TabEnum.CHAT).setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.IM_NOTIF")
}
