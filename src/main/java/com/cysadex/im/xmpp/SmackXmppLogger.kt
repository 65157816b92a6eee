/*
 * Adapts Smack's XmppLogger.Logger to a RollingLogFile, so each XMPP debug message is appended to
 * xmpp.log, with a size limit of 500_000.
 */
package com.cysadex.im.xmpp

import android.content.Context

import com.cysadex.log.RollingLogFile

import org.jivesoftware.smack.debugger.XmppLogger

class SmackXmppLogger(context: Context) : XmppLogger.Logger {
    private val rollingLogFile = RollingLogFile(context, FILE_NAME, FILE_SIZE)

    override fun log(message: String) {
        rollingLogFile.log(message)
    }

    companion object {
        private const val FILE_SIZE = 500_000L
        const val FILE_NAME = "xmpp.log"
    }
}
