package com.cysadex.vm.cache

import com.cysadex.vm.io.IdentityPump
import com.cysadex.vm.io.Pump
import com.cysadex.vm.io.ReadWriteFile

import java.io.File
import java.io.InputStream

/**
 * Message body whose download is written unchanged; only this pump receives streamLength, unlike
 * the WAV conversion pump.
 */
class Fax(messageId: Long, externalFile: Boolean, file: File,
          expectedComplete: Boolean, cacheData: CacheData): MessageBody(messageId, externalFile, file, expectedComplete, cacheData) {

    // When downloading a fax from the server, no translation is required so simply rewrap the streams.
    override fun createPump(inputStream: InputStream, rwFile: ReadWriteFile, streamLength: Long): Pump =
            IdentityPump(inputStream, rwFile, streamLength)
}
