package com.cysadex.log

import com.cysadex.common.sha224

object LogHasher {

    @JvmField
    var salt: String? = null

    // Length of hash to show in logs
    private const val HASH_LENGTH = 10

    // The hash identifier appended to hashed text to indicate that it has been hashed.
    private const val HASH_IDENTIFIER = "(hash)"

    private val log = Logger(LogHasher::class.java)

    @JvmStatic
    fun logHasher(plaintext: String?): String {
        // Without a salt the text is redacted rather than hashed; the salt is expected to be
        // set once the user is logged in.
        if (plaintext.isNullOrEmpty()) return plaintext ?: "null"
        if (salt.isNullOrEmpty()) {
            // A new Exception is passed only to record the caller's stack trace.
            log.exception("redacted_as_no_salt - this indicates a bug in LogHasher only if the user is already logged in",
                    Exception())
            return "redacted_as_no_salt"
        }
        // The same text and salt give the same tag, so values can be matched across log lines.
        return "${sha224(plaintext, salt!!, HASH_LENGTH)}$HASH_IDENTIFIER"
    }

    @JvmStatic
    fun logHasher(plainlist: Collection<String>): String {
        val sb: StringBuilder = StringBuilder()
        // Every item, the last included, is followed by a comma; an empty collection gives "".
        plainlist.forEach{ sb.append(logHasher(it)).append(",") }
        return sb.toString()
    }
}
