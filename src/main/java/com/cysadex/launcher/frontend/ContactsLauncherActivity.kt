/*
 * Launcher entry point that opens the contacts tab by way of the splash screen.
 */
package com.cysadex.launcher.frontend

import android.content.Intent

import com.cysadex.global.frontend.TabEnum

class ContactsLauncherActivity : LauncherActivity() {
    override val startingIntent: Intent?
        get() = getTabIntent(this, TabEnum.CONTACTS)
}
