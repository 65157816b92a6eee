/*
 * Each subclass supplies a starting intent, and onCreate starts that intent when a mailbox is
 * logged in or the splash screen when none is. The launcher then finishes straight away.
 * getTabIntent builds the subclasses' intents, sending them through the splash screen with tab and
 * mailbox extras.
 */
package com.cysadex.launcher.frontend

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.cysadex.common.MailboxId
import com.cysadex.global.frontend.SplashScreenActivity
import com.cysadex.global.frontend.TabEnum

abstract class LauncherActivity : Activity()
{
    abstract val startingIntent: Intent?

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val startingIntent =
            if (MailboxId.loggedIn()) {
                this.startingIntent
            } else {
                Intent(this, SplashScreenActivity::class.java)
            }
        startingIntent?.let { startActivity(it) }
        // Finishing keeps the launcher off the back stack, so Back does not return to this blank
        // activity.
        finish()
    }

    companion object {
        @JvmStatic
        fun getTabIntent(context: Context, tab: TabEnum): Intent {
            return Intent(context, SplashScreenActivity::class.java).apply {
                putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TabId", tab)
                putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId", MailboxId.get())
            }
        }
    }
}
