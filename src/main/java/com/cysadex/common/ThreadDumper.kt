package com.cysadex.common

import android.content.Context

import com.cysadex.log.Logger
import com.cysadex.util.CloseableUtils

import java.io.OutputStreamWriter
import java.io.Writer
import java.util.Date

/**
 * Class to dump all the threads.
 */
object ThreadDumper {

    private val log = Logger(ThreadDumper::class.java)
    const val LOG_FILE_NAME = "threaddump.txt"

    /**
     * Dumps the stacks one by one for all the running threads to a log file. If the log file already exists, it is moved to
     * threaddump.txt.1 and a new one is created with the last thread dump
     */
    @JvmStatic
    fun dumpThreads(context: Context) {
        var writer: OutputStreamWriter? = null

        try {

            val existingFile = context.getFileStreamPath(LOG_FILE_NAME)

            // Move the previous threaddump file to threaddump.txt.1
            if (existingFile.exists()) {
                val newFile = context.getFileStreamPath("$LOG_FILE_NAME.1")
                // Only the single most recent previous dump is kept, as the .1 file.
                existingFile.renameTo(newFile)
            }

            // MODE_PRIVATE truncates the file, so it holds only this dump.
            val file = context.openFileOutput(LOG_FILE_NAME, Context.MODE_PRIVATE)
            writer = OutputStreamWriter(file, "UTF-8")

            writer.write("Time: " + Date() + "\n")
            printThreadDump(writer)
        } catch (e: Exception) {
            log.exception("Failed to write thread dump", e)
        } finally {
            // Closing in finally releases the stream even when writing fails. writer is still null
            // if opening the file threw.
            CloseableUtils.safeClose(writer)
        }
    }

    /**
     * Dumps stack by stack
     */
    private fun printThreadDump(writer: Writer) {
        // This is a snapshot of the threads. A thread may finish before its stackTrace is read,
        // and then it is written with an empty stack.
        for (thread in Thread.getAllStackTraces().keys) {
            printStack(thread, writer)
        }
    }

    /*
     * Log out the thread details of the given thread
     */
    private fun printStack(thread: Thread, writer: Writer) {
        writer.apply {
            // A failure is caught per thread, so the loop still goes on to the remaining threads.
            try {
                // Thread Name, State and Priority
                write("\nThread ${thread.name} [${thread.id}]: (state = ${thread.state}) (priority = ${thread.priority})\n")

                // Get the thread stack trace as an array of stack trace elements
                val stack = thread.stackTrace

                // For each element in the stack trace, write it to the log.
                for (stackElement in stack) {
                    write(" - $stackElement\n")
                }
            } catch (e: Exception) {
                log.exception("Failed to print stack: ", e)
            }
        }
    }
}
