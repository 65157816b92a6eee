/*
 * Writes the current logcat buffer to a file by running logcat as a child process and copying its
 * output to the file line by line.
 */
package com.cysadex.log

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

object DeviceLog {
    @JvmStatic
    @Throws(IOException::class)
    fun writeToFile(file: File) {
        val builder = ProcessBuilder()
        // -d makes logcat print the existing buffer and exit instead of streaming, which lets the
        // read loop end.
        builder.command("logcat", "-d", "-v", "threadtime")
        // Stderr is merged into stdout, so any logcat error text is also written to the file.
        builder.redirectErrorStream(true)
        var process: Process? = null
        try {
            FileOutputStream(file).use { fos ->
                BufferedWriter(OutputStreamWriter(fos)).use { bw ->
                    process = builder.start()
                    val stdoutReader = BufferedReader(InputStreamReader(process!!.inputStream))
                    stdoutReader.use { reader ->
                        reader.forEachLine {
                            bw.append(it).append("\n")
                        }
                    }
                }
            }
        } finally {
            // Kills the child process even if opening the file or copying its output throws.
            process?.destroy()
        }
    }
}
