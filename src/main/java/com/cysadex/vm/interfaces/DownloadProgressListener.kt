package com.cysadex.vm.interfaces

/**
 * Interface to listen to the result of an asynchronous file download operation.
 */
interface DownloadProgressListener {

    /**
     * Called when the download of the file is complete.
     */
    fun onDownloadComplete()

    /**
     * Called when download of a file failed.
     */
    fun onDownloadFailed()

    /**
     * Call periodically to update the progress status to completing the download.
     *
     * @param numWrittenBytes The number of bytes actually written to disk.
     * @param completeFileLength The size of the complete file (in bytes).  This can be -1 if the complete file length is unknown.
     */
    fun onDownloadProgress(numWrittenBytes: Long, completeFileLength: Long): Boolean

    /**
     * UNKNOWN_FILE_LENGTH is an Int while completeFileLength is a Long, so comparing them needs
     * toLong() in Kotlin.
     */
    companion object {

        // Constant for the 'UNKNOWN_FILE_LENGTH' in the onDownloadProgress
        const val UNKNOWN_FILE_LENGTH = -1
    }
}
