/*
 * Appends text to a private app file and renames it to a backup with the ".1" suffix once it grows
 * past maxFileSize. Each logCharacters or log call opens a fresh UTF-8 appending writer through
 * getWriter, writes, and closes it with use, so no stream stays open between calls. Failures to
 * open or write are logged and swallowed.
 */
package com.cysadex.log

import android.content.Context
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.jivesoftware.smack.util.Log

open class RollingLogFile(
    private val context: Context,
    private val filename: String,
    private val maxFileSize: Long
) : Log {
    private val date = Date()

    fun logCharacters(logText: String) {
        try {
            getWriter().use { out -> out.write(logText) }
        } catch (e: IOException) {
            log.exception("Error writing to log file: $filename", e)
        }
    }

    override fun log(vararg objects: Any) {
        try {
            getWriter().use {
                out ->
                date.time = System.currentTimeMillis()
                // The pattern ends in a space, separating the UTC timestamp from the objects,
                // which follow with no separator between them.
                out.write(dateFormat.format(date))

                for (o in objects) {
                    out.write(o.toString())
                }

                out.write("\n")
            }
        } catch (e: IOException) {
            log.exception("Error writing to log file: $filename", e)
        }
    }

    private fun getWriter(): OutputStreamWriter {
        var out: OutputStreamWriter? = null
        try {
            val file = context.getFileStreamPath(filename)
            // The size is checked only before each open, so the file can pass maxFileSize by one
            // write before it is renamed.
            if (file.length() > maxFileSize) {
                file.renameTo(context.getFileStreamPath(filename + BACKUP_EXTENSION))
            }

            out = OutputStreamWriter(
                context.openFileOutput(filename, Context.MODE_APPEND), "UTF-8")
        } catch (e: IOException) {
            log.exception("Couldn't open log file: $filename", e)
            throw e
        }

        return out!!
    }

    companion object {
        const val BACKUP_EXTENSION = ".1"
        private val log = Logger(RollingLogFile::class.java)
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z ", Locale.ENGLISH).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }
}
