/*
 * Reads a whole file into memory and returns its bytes as a Base64 string, or an empty string when
 * an IOException occurs.
 */
package com.cysadex.util

import android.util.Base64

import com.cysadex.log.Logger

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

object AvatarUtils {
    private val log: Logger = Logger(AvatarUtils::class.java)

    fun fileToBase64(file: File): String {
        try {
            val input = FileInputStream(file)
            // Copies in 8 KB chunks until read returns -1; for example, a 20,000-byte file takes
            // reads of 8192, 8192 and 3616 bytes.
            val buffer = ByteArray(8192)
            val output = ByteArrayOutputStream()
            var bytesRead: Int
            while (true) {
                bytesRead = input.read(buffer)
                if (bytesRead == -1) break
                output.write(buffer, 0, bytesRead)
            }
            val imageBytes = output.toByteArray()
            input.close()
            output.close()
            return Base64.encodeToString(imageBytes, Base64.DEFAULT)
        } catch (e: IOException) {
            log.i("Failed to convert file to Base64.")
        }
        return ""
    }
}
