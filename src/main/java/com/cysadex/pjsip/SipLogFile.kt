/*
 * Appends each SIP message, with its direction, endpoints and transport, to a size-capped rolling
 * CSV file and also echoes it to the verbose log. One shared instance is created on the first
 * getInstance call and reused afterwards, so every caller writes to the same file.
 */
package com.cysadex.pjsip

import android.content.Context

import com.cysadex.log.Logger
import com.cysadex.log.RollingLogFile

import java.util.Locale

import kotlin.jvm.JvmStatic

class SipLogFile private constructor(context: Context, filename: String, maxFileSize: Long) {
    private val rollingLogFile = RollingLogFile(context, filename, maxFileSize)

    fun logSipMessage(inbound: Boolean,
                      clientIpAddress: String?,
                      clientPort: Short,
                      serverIpAddress: String?,
                      serverPort: Short,
                      transportType: String?,
                      msg: String) {
        val direction = if (inbound) "INBOUND" else "OUTBOUND"
        // Every field is quoted and only quotes inside msg are doubled, so a multi-line message
        // stays in one CSV field; the Short ports are masked to unsigned, so -15536 prints as
        // 50000.
        val csvLine = String.format(Locale.US, "\"%d\",\"%s\",\"%s\",\"%d\",\"%s\",\"%d\",\"%s\",\"%s\"",
                System.currentTimeMillis(),
                direction,
                clientIpAddress,
                Integer.valueOf(clientPort.toInt() and 0xffff),
                serverIpAddress,
                Integer.valueOf(serverPort.toInt() and 0xffff),
                transportType,
                msg.replace("\"", "\"\"")) + "\r\n"
        log.v(csvLine)
        rollingLogFile.logCharacters(csvLine)
    }

    companion object {
        const val LOG_FILE_NAME = "sip-log.csv"
        private const val LOG_FILE_SIZE: Long = 250000
        private val log = Logger(SipLogFile::class.java)

        private var _instance: SipLogFile? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): SipLogFile {
            // Only the first caller's context is kept; later contexts are ignored.
            if (_instance == null) {
                _instance = SipLogFile(context, SipLogFile.LOG_FILE_NAME, SipLogFile.LOG_FILE_SIZE)
            }
            return _instance!!
        }
    }
}
