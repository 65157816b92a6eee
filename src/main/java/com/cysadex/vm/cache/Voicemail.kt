/*
 * Voicemail message body; it adds nothing to the WAV conversion handling in WavMessageBody.
 */
package com.cysadex.vm.cache

import java.io.File

class Voicemail(messageId: Long, externalFile: Boolean, file: File,
                             expectedComplete: Boolean, cacheData: CacheData) :
        WavMessageBody(messageId, externalFile, file, expectedComplete, cacheData)
