package com.cysadex.launcher.frontend

import android.content.Intent

import com.cysadex.global.frontend.TabEnum

class VoicemailLauncherActivity : LauncherActivity() {
    /**
     * Voicemail launches open on the voicemail inbox for the current mailbox.
     */
    override val startingIntent: Intent?
        get() = getTabIntent(this, TabEnum.INBOX)
}
