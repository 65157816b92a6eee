/*
 * Writes a plain-text listing of the app's data directory into files.txt under the given
 * directory: one line per entry with its path and size, then the summed size of the listed files.
 * The recursive walk builds each path by appending "/name" to its parent's prefix. It skips any
 * entry whose name contains "password", along with everything below it, and adds only file lengths
 * to the total.
 */
package com.cysadex.common

import android.content.Context

import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.Writer

@Suppress("ComplexRedundantLet")
object FileReporter {
    @Suppress("BlockingMethodInNonBlockingContext")
    @JvmStatic
    fun collectAppFolderDetails(context: Context, tempDir: File) {
        try {
            File(tempDir, FILES_FILE_NAME).outputStream().use {
                BufferedWriter(OutputStreamWriter(it)).use { f ->
                    f.append(
                        "This is a list of files in the app's private directory.\n"
                    )
                    val privateDirPath = context.applicationInfo.dataDir
                    val privateDir = File(privateDirPath)
                    val bytes = recursiveLogFile(f, privateDir, "")
                    f.append("Total size: $bytes bytes.\n")
                }
            }
        } catch (e: IOException) {
            // The report is best effort, so write failures are ignored.
        }
    }

    /**
     * Directories count as zero bytes themselves, and a directory that cannot be listed (null from
     * listFiles) also adds zero. Example: a root holding a.txt of 10 bytes and sub/b of 5 bytes
     * gives a total of 15.
     */
    private fun recursiveLogFile(writer: Writer, file: File, prefix: String): Long {
        writer.append(prefix)
        writer.append(if (file.isDirectory) " (directory)" else ", ${file.length()} bytes")
        writer.append("\n")
        return if (file.isDirectory) {
            file.listFiles()?.fold(0L) { total, it ->
                if (!it.name.contains("password")) {
                    total + recursiveLogFile(writer, it, "$prefix/${it.name}")
                } else {
                    total
                }
            } ?: 0L
        } else {
            file.length()
        }
    }

    const val FILES_FILE_NAME = "files.txt"
}
