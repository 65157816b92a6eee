package com.cysadex.log

import android.content.Intent
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Locale

class Logger(name: String, extra: String? = null) {
    private val unitTestFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    // Android's Log tags are limited to 23 characters, so longer tags are truncated.
    private val fullTag: String = name + if (extra != null && !extra.isEmpty()) "-$extra" else ""
    private val tag: String = if (fullTag.length > 23) fullTag.substring(0, 23) else fullTag

    constructor(klass: Class<*>) : this(klass.simpleName)

    constructor(superclass: Class<*>, klass: Class<*>) : this(superclass, klass.simpleName)

    constructor(klass: Class<*>, extra: String) : this(klass.simpleName, extra)

    // Only pay for the string concatenation if the level is enabled

    fun v(text: String) {
        if (isLoggingVerbose()) {
            // Wrap long strings
            var string = text
            // Chunks are 4000 characters each, so 9000 characters log as 4000, 4000 and 1000. A
            // text of exactly 8000 leaves an empty remainder, which the check below skips.
            while (string.length > VERBOSE_WRAP_WIDTH) {
                val start = string.substring(0, VERBOSE_WRAP_WIDTH)
                makeLog(start, Log.VERBOSE)
                string = string.substring(VERBOSE_WRAP_WIDTH)
            }
            if (!string.isEmpty()) {
                makeLog(string, Log.VERBOSE)
            }
        }
    }

    fun v(vararg objects: Any?) {
        if (isLoggingVerbose()) {
            v(concatenateParameters(objects))
        }
    }

    fun d(text: String) {
        // With the upgrade flag set, debug text goes out at INFO even when DEBUG is not loggable
        // for this tag.
        if (isDebugLoggingAtInfoEnabled) {
            i(text)
        } else if (isLoggingDebug()) {
            makeLog(text, Log.DEBUG)
        }
    }

    fun d(vararg objects: Any?) {
        if (isDebugLoggingAtInfoEnabled) {
            i(concatenateParameters(objects))
        } else if (isLoggingDebug()) {
            makeLog(concatenateParameters(objects), Log.DEBUG)
        }
    }

    /**
     * Info, warn and error have no level check, so the memory logger always receives them.
     */
    fun i(text: String) {
        makeLog(text, Log.INFO)
    }

    fun i(vararg objects: Any?) {
        i(concatenateParameters(objects))
    }

    fun w(text: String) {
        makeLog(text, Log.WARN)
    }

    fun w(vararg objects: Any?) {
        w(concatenateParameters(objects))
    }

    fun e(text: String) {
        makeLog(text, Log.ERROR)
    }

    fun e(vararg objects: Any?) {
        e(concatenateParameters(objects))
    }

    fun exception(text: String, e: Throwable?) {
        makeLog(text, Log.ERROR)

        // In unit test mode only the message is printed, never the stack trace.
        if (e != null && !isUnitTest) {
            val exception = Log.getStackTraceString(e)
            makeLog(exception, Log.ERROR)
        }
    }

    fun user(text: String) {
        makeLog("${"USER"}: $text", Log.INFO)
    }

    fun user(vararg objects: Any?) {
        user(concatenateParameters(objects))
    }

    fun lifecycle(text: String) {
        makeLog("${"Lifecycle"}: $text", Log.INFO)
    }

    fun lifecycle(vararg objects: Any?) {
        lifecycle(concatenateParameters(objects))
    }

    fun intent(text: String, intent: Intent?) {
        // Intent.toString() - includes action, category, component, data and flags.
        val intentDescription = intent?.toString() ?: "null Intent"
        // Bundle.toString() - describes the Intent's extras
        val extrasDescription = intent?.extras?.toString() ?: ""
        makeLog("$text $intentDescription $extrasDescription", Log.INFO)
    }

    fun server(text: String) {
        makeLog("${"SERVER"}: $text", Log.INFO)
    }

    fun server(vararg objects: Any?) {
        server(concatenateParameters(objects))
    }

    fun isLoggingDebug(): Boolean {
        // Unit test mode treats every level as enabled and never consults Log.isLoggable.
        return isUnitTest || Log.isLoggable(tag, Log.DEBUG)
    }

    fun isLoggingVerbose(): Boolean {
        return isUnitTest || Log.isLoggable(tag, Log.VERBOSE)
    }

    /*
     * Use this at the point that a notification will be shown to the user. Adds logging which
     * reports the event, as well as creating an Extra attached to the Intent used by the
     * notification. This Extra can be passed into logUserClickedNotification which will log a user
     * event for us if the user clicked the notification.
     */
    fun logShowNotification(intent: Intent, body: String?, title: String) {
        val notificationText = if (body != null) {
            ", '$body'"
        } else {
            ""
        }
        this.i("Show notification: '$title'$notificationText")
        // The same text, prefixed "Clicked", is carried on the Intent so the click handler can log
        // it as a user event.
        intent.putExtra(EXTRA_USER_CLICKED_NOTIFICATION, "Clicked notification: '$title'$notificationText")
    }

    /*
     * Only call this from onNotificationActivityStart. Passing in the provided Intent will provide
     * a log that the user clicked the notification if the notification resulted in opening the app
     */
    fun logUserClickedNotification(intent: Intent) {
        if (intent.extras != null) {
            intent.extras!!.getString(EXTRA_USER_CLICKED_NOTIFICATION)?.let {
                user(it)
                // Removing the extra means the same Intent delivered again does not log a second
                // click.
                intent.removeExtra(EXTRA_USER_CLICKED_NOTIFICATION)
            }
        }
    }

    private fun makeLog(text: String, level: Int) {

        if (isUnitTest) {
            val date = System.currentTimeMillis()
            val dateStr = unitTestFormat.format(date)
            println("$dateStr ${levelToString(level)}/$fullTag: $text")
        } else {
            // Pass to our custom logging; all levels are logged to the memory logger
            val memoryLogger = MemoryLogger.instance
            // Every level reaches the memory logger under the untruncated tag, whether or not Log
            // would print it.
            memoryLogger.log(level, fullTag, text)

            // Only pay for the message passing if the level is enabled
            if (Log.isLoggable(tag, level)) {
                Log.println(level, tag, text)
            }
        }
    }

    private fun concatenateParameters(objects: Array<out Any?>): String {
        val builder = StringBuilder()
        for (o in objects) {
            // Values are joined with no separator, and a null prints as "null", so ("a=", 1) gives
            // "a=1".
            builder.append(o)
        }
        return builder.toString()
    }

    private fun levelToString(level: Int): String {
        // Any level not listed prints as "U".
        when (level) {
            Log.VERBOSE -> return "V"
            Log.DEBUG -> return "D"
            Log.INFO -> return "I"
            Log.WARN -> return "W"
            Log.ERROR -> return "E"
            Log.ASSERT -> return "A"
            else -> return "U"
        }
    }

    companion object {
        const val TAG = "CP"
        private const val VERBOSE_WRAP_WIDTH = 4000
        private const val EXTRA_USER_CLICKED_NOTIFICATION = "user_clicked_notification"
        private var isUnitTest = false

        @JvmStatic
        var isDebugLoggingAtInfoEnabled: Boolean = false
            private set

        @Synchronized
        fun initializeForUnitTest() {
            // Once set, unit test mode is never cleared.
            isUnitTest = true
        }

        @JvmStatic
        fun setUpgradeDebugLogsFromPrefs(enabled: Boolean) {
            isDebugLoggingAtInfoEnabled = enabled
        }
    }
}
