package com.cysadex.util

import android.app.AlertDialog
import android.content.Context
import android.text.format.DateUtils
import android.view.View
import android.widget.CheckBox

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.Constants
import com.cysadex.common.TimeUtils
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Date

import kotlin.jvm.JvmStatic

/**
 * Tracks whether the app is being killed and restarted too frequently.
 */
object StartupTracker {

    private val log = Logger(StartupTracker::class.java)

    /**
     * Both the prune size and the threshold: the warning needs this many starts inside the period.
     */
    private const val NUM_STARTUP_RECORDS = 5
    private const val WARNING_TIME_PERIOD_HRS = 24
    private const val STARTUP_DATES_FILENAME = "startupDates"

    /**
     * Writes a record of the startup time to a file, discarding the oldest record if we're now storing
     * more than NUM_STARTUP_RECORDS.
     */
    @JvmStatic
    fun registerStartup(context: Context) {
        val startupTime = Date()
        log.i("Started at $startupTime")

        // Add the latest record to the list, and prune old records to keep the list from growing too big
        val startupTimes = readStartupDates(context)
        startupTimes.add(startupTime)
        // Keeps the newest records, oldest first. Example: 6 records gives subList(1, 6), dropping
        // index 0.
        var newStartupTimes = if (startupTimes.size > NUM_STARTUP_RECORDS)
            ArrayList(startupTimes.subList(startupTimes.size - NUM_STARTUP_RECORDS, startupTimes.size))
        else
            startupTimes

        // Write the new list
        writeStartupDates(context, newStartupTimes)
    }

    /**
     * If we have started a lot of times in the last WARNING_TIME_PERIOD_HRS hours, then pop up an error dialog
     * warning the user that we're being killed more often than we'd expect.
     */
    @JvmStatic
    fun checkBackgroundStability(context: Context) {
        // Read list of startup records from file.
        val startupTimes = readStartupDates(context)
        log.i("Checking startup: have ${startupTimes.size} records")

        // If this is the NUM_STARTUP_RECORDS'th startup then check the oldest record in the list to see when it was
        if (startupTimes.size >= NUM_STARTUP_RECORDS) {
            // Index 0 is the oldest because registerStartup appends and prunes from the front.
            val oldestStartupTime = startupTimes[0]
            log.i("Oldest record is $oldestStartupTime")

            // If the oldest record was less then WARNING_TIME_PERIOD_HRS ago, then we've started at least
            // NUM_STARTUP_RECORDS times in that timeframe - pop up a warning dialog.
            val now: Long = TimeUtils.currentTimeMillis()
            val oldestStartupTimeMillis = oldestStartupTime.time
            // 24 * 60000 * 60 = 86,400,000 ms, which fits in Int before widening to Long.
            if (now - oldestStartupTimeMillis < WARNING_TIME_PERIOD_HRS * 60000 * 60) {
                log.w("Restarted $NUM_STARTUP_RECORDS times in last $WARNING_TIME_PERIOD_HRS hours - possibly being killed repeatedly")
                startupTimes.indices.forEach { index -> log.i("Startup time $index was: ${startupTimes[index]}") }
                AnalyticsAgent.logEvent("Repeated kills")

                // Respect the user's setting to not show the dialog again until the stored pause time.
                val alertPauseUntil = Constants.getLong("com.cysadex.cp.Cable_Bahamas_Ltd_5126.RepeatedKillsPauseUntil", now)
                if (alertPauseUntil <= now) {
                    log.d("Show Dialog")
                    val messageLayout = View.inflate(context, R.layout.startup_check_repeated_kills_dialog, null)

                    // Create alert dialog with message & checkbox prompt
                    val dialog = AlertDialog.Builder(context)
                            .setTitle(R.string.startup_check_repeated_kills_title)
                            .setMessage(context.getString(R.string.startup_check_repeated_kills_message,
                                    context.getString(R.string.BRAND_NAME)))
                            .setView(messageLayout)

                            // Basic single button "Ok - I've read message" dismiss
                            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                                val dontShowAgain = messageLayout.findViewById<CheckBox>(androidx.appcompat.R.id.checkbox)
                                // Long.MAX_VALUE means the pause time is never reached, so the
                                // dialog never shows again.
                                val newAlertPauseUntil = if (dontShowAgain.isChecked)  // don't show this alert again, ever
                                    Long.MAX_VALUE
                                else
                                    now + DateUtils.DAY_IN_MILLIS

                                // Hex keeps the Long.MAX_VALUE case short in the log
                                // (7fffffffffffffff).
                                log.user("Dismiss startup checker warning popup until ${newAlertPauseUntil.toString(16)}")
                                Constants.putLong("com.cysadex.cp.Cable_Bahamas_Ltd_5126.RepeatedKillsPauseUntil", newAlertPauseUntil)
                                // Dismiss the dialog
                                dialog.dismiss()
                            }

                            .create()
                    // Tapping outside dismisses without touching the pause setting, so the dialog
                    // can show on the next check.
                    dialog.setCanceledOnTouchOutside(true)

                    // The checkbox label is set here, not in the layout, and before show().
                    messageLayout.findViewById<CheckBox>(androidx.appcompat.R.id.checkbox).apply {
                        setText(R.string.startup_check_repeated_kills_checkbox)
                    }

                    // Show popup
                    dialog.show()
                }
            }
        }
    }

    private fun readStartupDates(context: Context): MutableList<Date> {
        var startupTimes = mutableListOf<Date>()

        val logFile = getLogFile(context)
        if (logFile.exists()) {
            log.d("Read startup dates file")
            var inputStream: ObjectInputStream? = null
            try {
                inputStream = ObjectInputStream(BufferedInputStream(FileInputStream(logFile)))
                // Unchecked cast of whatever was serialized. Any read or cast failure leaves the
                // list empty, and the next write replaces the file.
                startupTimes = inputStream.readObject() as MutableList<Date>
            } catch (e: Exception) {
                log.exception("Error reading from startup dates file", e)
            }
            // Runs on both success and failure; inputStream is null when opening failed.
            CloseableUtils.safeClose(inputStream)
        }

        return startupTimes
    }

    private fun writeStartupDates(context: Context, dates: List<Date>) {
        val logFile = getLogFile(context)
        var outputStream: ObjectOutputStream? = null
        try {
            log.i("Write startup dates to file $logFile")
            outputStream = ObjectOutputStream(BufferedOutputStream(FileOutputStream(logFile)))
            outputStream.writeObject(dates)
        } catch (e: IOException) {
            log.exception("Error writing to startup dates file", e)
        }
        CloseableUtils.safeClose(outputStream)
    }

    /**
     * Stored in the app's private files directory, which is removed when app data is cleared.
     */
    private fun getLogFile(context: Context) = File(context.filesDir, STARTUP_DATES_FILENAME)

    fun logStartupDates(context: Context) {
        log.i("Startup dates: ${readStartupDates(context)}")
    }
}
