package com.cysadex.vm.cache

import com.cysadex.vm.audio.ULawTo16BitPcmPump
import com.cysadex.vm.io.Pump
import com.cysadex.vm.io.ReadWriteFile

import java.io.File
import java.io.InputStream

/**
 * Subclass of MessageBody for those (e.g. Voicemail and Reminder) that arrive on the device from the
 * server in a WAV format, and thus require a u-law to 16-bit PCM conversion for local storage.
 */
abstract class WavMessageBody(messageId: Long, externalFile: Boolean, file: File,
                              expectedComplete: Boolean, cacheData: CacheData)
    : MessageBody(messageId, externalFile, file, expectedComplete, cacheData) {

    /**
     * streamLength is not passed on; the pump gets only the two streams. Each 8-bit u-law sample
     * becomes one 16-bit PCM sample.
     */
    override fun createPump(inputStream: InputStream, rwFile: ReadWriteFile, streamLength: Long): Pump
        = ULawTo16BitPcmPump(inputStream, rwFile)
}
