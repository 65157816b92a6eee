package com.cysadex.log

import android.util.Log
import java.io.OutputStream
import java.util.Formatter

/**
 * A class which stores logs in memory. This is designed to allow fast
 * storing of logs, which can be written to a file later.
 * It will store up to 8000 logs before losing the oldest ones.
 */
class MemoryLogger private constructor() {
    private var logs: CircularArray<LogItem> = CircularArray(CAPACITY)
    private var cachedLog: LogItem? = null

    @Synchronized
    fun log(level: Int, tag: String, message: String) {
        // The element returned by the previous add is reused, which saves allocating a LogItem for
        // every call.
        val log = cachedLog ?: LogItem()
        log.reuse(System.currentTimeMillis(), level, tag, message,
            android.os.Process.myTid(), Thread.currentThread().id,
            android.os.Process.myPid().toLong())
        cachedLog = logs.add(log)
        if (level == Log.ASSERT || level == Log.ERROR) {
            // Commit asserts and errors immediately, and don't wait for it to
            // complete
            LoggerTracker.asyncMaybeCommitToFile(true)
        } else if (logs.isWrapped) {
            // Other logs are only committed once the buffer has wrapped and
            // older logs are being lost.
            LoggerTracker.asyncMaybeCommitToFile(false)
        }
    }

    fun write(os: OutputStream) {
        // Put a new buffer in instead of using this one - that way the logger
        // doesn't get blocked by I/O, with the risk of some of the logs being
        // overwritten (if it gets logged fast enough).
        val logBuffer: CircularArray<LogItem>
        synchronized(this) {
            logBuffer = logs
            logs = CircularArray(CAPACITY)
        }

        format(logBuffer, os)
    }

    @Synchronized
    fun writeRecent(os: OutputStream) {
        // This is a 70-entry array, so copying the whole buffer leaves only the newest 70 entries.
        // Unlike write, this does not drain logs.
        val array = CircularArray<LogItem>(UNCAUGHT_CONTEXT_SIZE)
        for (log in logs) {
            array.add(log)
        }
        format(array, os)
    }

    companion object {
        private const val CAPACITY = 8000
        private const val UNCAUGHT_CONTEXT_SIZE = 70
        private var _instance: MemoryLogger? = null

        @JvmStatic
        val instance: MemoryLogger
            @Synchronized
            get() {
                if (_instance == null) {
                    _instance = MemoryLogger()
                }
                return _instance!!
            }

        private fun format(logBuffer: CircularArray<LogItem>, os: OutputStream) {
            val formatter = Formatter(os)
            formatter.format("*** Start buffer ***\n")

            // Wrapped means entries were overwritten before they could be written out.
            if (logBuffer.isWrapped) {
                formatter.format("### Data has been lost ###\n")
            }

            for (item in logBuffer) {
                val time = item.timestamp
                val message = item.message
                // This avoids a blank line when the message already ends with a newline.
                val nl = if (message.isNotEmpty() &&
                        message[message.length - 1] == '\n') "" else "\n"

                // The fields are date, time with milliseconds, native thread id, Java thread id,
                // process id, then level/tag: message.
                formatter.format("%tF %tT.%tL %d %d %d %s/%s: %s%s",
                    time, time, time, item.tid, item.jtid,
                    item.pid, levelToString(item.level), item.tag,
                    message, nl)

                // Thread.interrupted() clears the flag, and the loop stops early but still writes
                // the end marker.
                if (Thread.interrupted()) {
                    formatter.format("***### INTERRUPTED ###***\n")
                    break
                }
            }

            formatter.format("*** End buffer ***\n")
            formatter.flush()
            // Closing the Formatter also closes os.
            formatter.close()
        }

        private fun levelToString(level: Int): String = when (level) {
            Log.VERBOSE -> "V"
            Log.DEBUG -> "D"
            Log.INFO -> "I"
            Log.WARN -> "W"
            Log.ERROR -> "E"
            Log.ASSERT -> "A"
            else -> "U"
        }
    }
}
