/*
 * Reminder message body; all download and conversion behaviour comes unchanged from
 * WavMessageBody.
 */
package com.cysadex.vm.cache

import java.io.File

class Reminder(messageId: Long, externalFile: Boolean, file: File,
               expectedComplete: Boolean, cacheData: CacheData) :
        WavMessageBody(messageId, externalFile, file, expectedComplete, cacheData)
