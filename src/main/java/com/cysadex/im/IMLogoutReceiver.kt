/*
 * Closes the given activity when the logout action arrives. onReceive compares the intent's action
 * with the receiver's action, opens the chat tab for the current mailbox through PrimaryUIManager,
 * and then finishes the activity.
 */
package com.cysadex.im

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.cysadex.common.MailboxId
import com.cysadex.common.MaxLocalBroadcastReceiver
import com.cysadex.global.frontend.PrimaryUIManager
import com.cysadex.global.frontend.TabEnum
import com.cysadex.log.Logger

internal class IMLogoutReceiver(private val activity: Activity) :
    MaxLocalBroadcastReceiver("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.LOGOUT") {
    override fun onReceive(context: Context, intent: Intent?) {
        if (action == intent?.action) {
            log.i("Logout broadcast received")
            PrimaryUIManager.showTab(
                activity,
                TabEnum.CHAT,
                MailboxId.get(),
                0
            )
            activity.finish()
        }
    }

    companion object {
        private val log = Logger(IMLogoutReceiver::class.java)
    }
}
