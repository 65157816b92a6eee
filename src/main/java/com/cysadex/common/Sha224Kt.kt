@file:JvmName("Sha224Kt")

package com.cysadex.common

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Uses a SHA224 hash algorithm to hash the [input] string, preceded by the [salt], truncated
 * to a length of [maxLength].  The default salt is the empty string, and the default maxLength
 * is effectively unlimited.
 *
 * If an exception occurs a fixed placeholder string is returned in place of the hash.
 */
@JvmOverloads
fun sha224(input: String,
           salt: String = "",
           maxLength: Int = Integer.MAX_VALUE): String {
    val redactedInput = salt + input
    // A negative maxLength would make take() throw, so it is clamped to 0, which gives an empty
    // string.
    val safeMaxLength = maxLength.coerceAtLeast(0)

    try {
        // SHA-224 gives 28 bytes, which is 56 hex characters, so with maxLength 8 only the first 8
        // of the 56 are kept.
        return convertStringToHash(redactedInput).take(safeMaxLength)
    } catch (e: NoSuchAlgorithmException) {
        Sha224.log.e("redacted_as_no_hash_algorithm - we should never get here")
        return "redacted_as_no_hash_algorithm"
    } catch (e: Exception) {
        Sha224.log.exception("redacted_due_to_exception - we should never get here", e)
        return "redacted_due_to_exception"
    }
}

/**
 * Converts the input string to an SHA224 hash.
 */
private fun convertStringToHash(plaintext: String): String {
    val encodedBytes = plaintext.toByteArray(StandardCharsets.UTF_8)
    // The shared MessageDigest keeps state between calls, so only one thread may use it at a time.
    synchronized(Sha224.digestLock) {
        var result = ""
        try {
            // Lazily create the shared digest
            val temp = Sha224.digest
            if (temp == null) {
                Sha224.digest = MessageDigest.getInstance("SHA-224")
            }

            val rawResult = Sha224.digest!!.digest(encodedBytes)

            val sb = StringBuilder()
            for (byteVal in rawResult) {
                // Masking with 0xFF stops sign extension, so byte -1 gives "ff" and not
                // "ffffffff". Values below 16 give a single digit and are padded, e.g. 0x0a
                // becomes "0a".
                val strVal = Integer.toHexString(byteVal.toInt() and 0xFF)
                if (strVal.length == 1) {
                    sb.append('0')
                }
                sb.append(strVal)
            }

            result = sb.toString()
        } catch (e: Exception) {
            // Attempt to reset the digest - if we threw an exception then there is a chance that it is left in a bad state.
            Sha224.digest?.reset()
            // The exception is rethrown so that sha224 returns its placeholder string rather than
            // a partial hash.
            throw e
        }

        return result
    }
}
