package com.cysadex.log

import android.content.Context
import android.content.SharedPreferences
import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.call.VoipCallStatusTracker
import com.cysadex.call.frontend.VoipCallStatusChangeReceiver
import com.cysadex.global.App
import com.cysadex.pjsip.PJSUA
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.PrintStream
import java.lang.Thread.UncaughtExceptionHandler
import java.util.Date
import kotlin.jvm.JvmStatic

/*
 * This class is a singleton. Creating a LoggerTracker will set the default
 * UncaughtExceptionHandler to itself, while remembering the old one for
 * propagating later. Any uncaught exception will be logged, i.e. written to
 * the log file, and also recorded in a (smaller) log file dedicated to
 * logging just the uncaught exceptions. Then, the previously installed
 * exception handler is invoked (if one existed).
 * It also contains utility functions to make accessing the log file easy.
 */

class LoggerTracker private constructor() : VoipCallStatusTracker, UncaughtExceptionHandler {

    private val context = App.context
    /**
     * Initialised before the init block runs, so this holds the handler that was installed before
     * this one, which is chained to after logging.
     */
    private val oldExceptionHandler: UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
    private val prefs: SharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
    private val voipCallStatusChangeReceiver: VoipCallStatusChangeReceiver

    init {
        // The constructor is only reached through instance, so this handler is installed once per
        // process.
        Thread.setDefaultUncaughtExceptionHandler(this)
        voipCallStatusChangeReceiver = VoipCallStatusChangeReceiver(this)
    }

    @Synchronized
    fun onCreate() {
        log.d("Start listening for VoIP call status changes")
        voipCallStatusChangeReceiver.register()
    }

    @Synchronized
    fun onDestroy() {
        log.d("Stop listening for VoIP call status changes")
        voipCallStatusChangeReceiver.unregister()
        commitToFile()
    }

    override fun onVoipCallStatusChanged(status: Int, duration: Int, callId: Int) {
        // Kept in the companion so asyncMaybeCommitToFile can skip low-priority commits while a
        // call is active.
        activeCalls = PJSUA.isActiveCallSilent()
        asyncMaybeCommitToFile(false)
    }

    fun commit() {
        log.d("Committing log to file")

        // We use the MODE_APPEND flag so new logs are added to the end of the file

        // To save space on the device the log file will rollover
        val logFileLocation = context.getFileStreamPath(FILE_NAME)
        // The size is checked before appending, so the file can end up larger than ROLLOVER_SIZE
        // by one buffer's worth.
        if (logFileLocation.length() > ROLLOVER_SIZE) {
            // Instead of discarding the old log, we keep it as a backup file.
            val backupLogFileLocation = File(context.filesDir, BACKUP_FILE_NAME)
            val success = logFileLocation.renameTo(backupLogFileLocation)
            // If the rename fails, the new logs are still appended to the oversized file.
            if (!success) { // Best we can do is log about it...
                log.e("Failed to rename file: $logFileLocation to $backupLogFileLocation")
            }
        }

        try {
            // MemoryLogger.write swaps out the in-memory buffer, so each commit writes every entry
            // at most once.
            context.openFileOutput(FILE_NAME, Context.MODE_APPEND).use { stream ->
                MemoryLogger.instance.write(stream)
            }
        } catch (e: FileNotFoundException) {
            log.exception("File not found committing logs", e)
        }
    }

    fun commitUncaughtException() {
        // We use the MODE_APPEND flag so new entries are added to the end of the file
        synchronized(uncaughtLock) {
            try {
                // Both exceptions are logged and swallowed, so crash handling goes on even if this
                // file can't be written.
                context.openFileOutput(UNCAUGHT_EXCEPTION_FILE_NAME, Context.MODE_APPEND).use { stream ->
                    stream.write(SEPARATOR)
                    MemoryLogger.instance.writeRecent(stream)
                }
            } catch (e: FileNotFoundException) {
                log.exception("Failed to open file: ", e)
            } catch (e: IOException) {
                log.exception("Exception writing uncaught exception: ", e)
            }
        }
    }

    // Store and retrieve the time of the last critical error.  The error could be an uncaught exception,
    // or it could be a native exception.
    fun getLastCriticalErrorTime() = prefs.getLong(KEY_CRITICAL_ERROR, 0L).also {
        // 0 means no critical error is recorded.
        log.d("Last critical error time ${Date(it)}")
    }

    fun resetLastCriticalErrorTime() {
        log.d("resetLastCriticalErrorTime")
        prefs.edit().remove(KEY_CRITICAL_ERROR).apply()
    }

    fun logNativeException(ex: Throwable) {
        log.exception("Native exception", ex)
        prefs.edit().putLong(KEY_CRITICAL_ERROR, Date().time).apply()
    }

    private fun logCriticalError(ex: Throwable) {
        log.exception("Uncaught exception", ex)
        // writeRecent reads the live in-memory buffer, and MemoryLogger.write replaces that buffer
        // with an empty one. The recent context is copied here, before commitToFile can drain it.
        commitUncaughtException()
        commitToFile()
        prefs.edit().putLong(KEY_CRITICAL_ERROR, Date().time).apply()

        //write the crash info to a separate file.
        try {
            // PrintStream(File) truncates the file, so it holds only the latest stack trace.
            val printStream = PrintStream(context.getFileStreamPath(CRITICAL_ERROR_SAS_FILE_NAME))
            ex.printStackTrace(printStream)
        } catch (e: IOException) {
            log.exception("Unable to write uncaught exception to file", e)
        }

        AnalyticsAgent.onAppCrash(ex, false)
    }

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        // Throwable is caught so that a failure while logging still reaches the previous handler.
        try {
            logCriticalError(ex)
        } catch (secondEx: Throwable) {
            try {
                log.exception("Exception in UncaughtExceptionHandler - bad news!", secondEx)
            } finally {
                // This is in finally so delegation happens even if logging secondEx throws.
                if (oldExceptionHandler != null) {
                    log.d("Let previous UncaughtExceptionHandler handle uncaught exception")
                    oldExceptionHandler.uncaughtException(thread, ex)
                }
            }
            // Returns here so the previous handler is not invoked a second time below.
            return
        }

        if (oldExceptionHandler != null) {
            log.d("Let previous UncaughtExceptionHandler handle uncaught exception")
            oldExceptionHandler.uncaughtException(thread, ex)
        }
    }

    companion object {
        const val UNCAUGHT_EXCEPTION_FILE_NAME = "uncaughtexception.txt"
        const val CRITICAL_ERROR_SAS_FILE_NAME = "criticalerrorsas.txt"
        const val FILE_NAME = "logfile.txt"
        const val BACKUP_FILE_NAME = "backuplogfile.txt"
        private const val SHARED_PREFS_NAME = "LoggerTracker"
        private const val KEY_CRITICAL_ERROR = "critical error"
        /**
         * In bytes, about 3 MB.
         */
        const val ROLLOVER_SIZE = 3000000

        private val log = Logger(LoggerTracker::class.java)
        private var _instance: LoggerTracker? = null

        @JvmStatic
        val instance: LoggerTracker
            @Synchronized
            get() {
                if (_instance == null) {
                    _instance = LoggerTracker()
                }
                return _instance!!
            }

        @Synchronized
        fun maybeGetInstance(): LoggerTracker? {
            // Returns null until instance has been read once, so callers can check for a tracker
            // without creating one and installing the handler.
            return _instance
        }

        private val threadLock = Object()

        private var thread: LoggerThread? = null

        private val SEPARATOR = "\n\n==========================================\n\n".toByteArray()

        private val uncaughtLock = Object()

        private var activeCalls = false

        fun asyncMaybeCommitToFile(always: Boolean) {
            // Only commit if there is no active call, don't block
            if (always || !activeCalls) {
                scheduleCommit(LoggerThread.Task.LOW_PRIORITY, false)
            }
        }

        @JvmStatic
        fun commitToFile() {
            // Commit now and block until done
            scheduleCommit(LoggerThread.Task.HIGH_PRIORITY, true)
        }

        private fun scheduleCommit(task: LoggerThread.Task, wait: Boolean) {
            synchronized(threadLock) {
                // LoggerThread is created lazily, and only under threadLock, which is also handed
                // to it.
                if (thread == null) {
                    thread = LoggerThread(threadLock)
                }
                thread!!.addTask(task, wait)
            }
        }
    }
}
