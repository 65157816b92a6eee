package com.cysadex.vm.frontend

/**
 * Interface for classes which wish to know about the result of an asynchronous download task
 */
interface FileDownloadListener {

    /**
     * A callback indicating that the file download has completed.
     *
     * @param result  A Boolean indicating whether the download was successful or not
     */
    fun onDownloadComplete(result: Boolean)
}
