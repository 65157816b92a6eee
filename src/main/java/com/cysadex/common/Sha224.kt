package com.cysadex.common

import com.cysadex.log.Logger

import java.security.MessageDigest

/**
 * Object holding the single MessageDigest used to SHA224 hash strings, together with
 * the lock that guards access to it.
 */
internal object Sha224 {

    val log = Logger(Sha224::class.java)

    /**
     * Created lazily on the first hash. It is only read or written while holding digestLock.
     */
    var digest: MessageDigest? = null

    val digestLock = Any()
}
