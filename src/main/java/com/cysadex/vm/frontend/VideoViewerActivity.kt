package com.cysadex.vm.frontend

import android.app.ProgressDialog
import android.content.ComponentName
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.os.StatFs
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.widget.Toolbar

import com.cysadex.common.ToastDisplayer
import com.cysadex.common.frontend.LoggedInActivity
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.LocalBinderInterface
import com.cysadex.engine.MessageListInterface
import com.cysadex.log.Logger
import com.cysadex.vm.cache.CacheUtils

import java.io.File

/**
 * Activity to play a video message.
 * <p/>
 * If the video message body is of type 'https' then download the file to local storage and then play,
 * otherwise play progressively from server.
 */
class VideoViewerActivity : LoggedInActivity(), FileDownloadListener {

    /**
     * Kept so onDestroy can cancel a download that is still running when the activity goes away.
     */
    private var downloadTask: DownloadFilesTask? = null
    private var progressDialog: ProgressDialog? = null

    // for storing request and connection details
    private var messageListInterface: MessageListInterface? = null
    private var folder: Int = 0
    private var messageId: Long = 0
    /**
     * Set only on the download path. When playing progressively from the server it stays null, so
     * cleanupFile never deletes anything.
     */
    private var videoFileLocalUri: Uri? = null

    // For telling the user why the video can't be played
    private lateinit var toaster: ToastDisplayer

    // For retaining the current playback position on rotation
    private var currentPosition: Int = 0

    private val videomailToolbar by lazy { findViewById<Toolbar>(R.id.videomailToolbar) }
    private val videoView by lazy { findViewById<VideoView>(R.id.videoView) }

    override // Called when the activity is first created.
    /**
     * The intent must carry extras, or the !! below throws. A missing folder or message id key
     * reads as 0.
     */
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.videomail_player)

        toaster = ToastDisplayer(this)

        // store the selected messages folder and unique identifier
        val extras =
            intent.extras!!

        folder = extras.getInt("com.cysadex.cp.Cable_Bahamas_Ltd_5126.Folder")
        messageId = extras.getLong("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MessageId")

        setSupportActionBar(videomailToolbar)
        videomailToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        videomailToolbar.setTitle(R.string.videomail_toolbar_title)
        videomailToolbar.setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * The body URI is looked up here rather than in onCreate because messageListInterface exists
     * only once the service is bound. The cast throws if the binder is not a LocalBinderInterface.
     */
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        super.onServiceConnected(name, service)

        // retrieve the interface for retrieving message details from engine
        val lbi = (service as? LocalBinderInterface)!!
        messageListInterface = lbi.messageListInterface

        val videoFileUri = messageListInterface!!.getMessageBodyUri(folder, messageId)
        log.v("message body Uri: " + videoFileUri)

        val mediaController = MediaController(this)
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(mediaController)

        // For https files we download the file locally, then play from the device.
        // Anything else is played progressively from the server.

        if ("https".equals(videoFileUri.scheme, ignoreCase = true)) {
            log.d("HTTPS: download the file 1st, then play locally")

            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                log.d("SD card mounted - check free space")

                // getStatFs walks up to an existing ancestor, so the video cache directory need
                // not exist yet. The !! below throws only if no ancestor could be read.
                val stat = getStatFs(localPath)

                // Multiplied as Long so large volumes don't overflow Int. For example, 1,000,000
                // blocks of 4096 bytes is 4,096,000,000 bytes.
                val sdAvailSize = stat!!.availableBlocks.toLong() *
                        stat.blockSize.toLong()

                log.v("Blocks available: " + stat.availableBlocks +
                        ", block size: " + stat.blockSize +
                        ", " + sdAvailSize + " free")

                // Strictly more than 10,000,000 bytes is required. At exactly that amount the user
                // is told to free space and the activity closes.
                if (sdAvailSize > 10_000_000L) {
// more than 10Mb space on sdcard
                    log.d("SD card has free space - download and play")
                    ensureMessageDownloadedAndPlay()
                } else {
                    log.d("not enough free space - tell user")
                    toaster.showToast(R.string.videomail_requires_more_space, Toast.LENGTH_LONG)
                    finish()
                }
            } else {
                log.d("SD card NOT mounted - tell user")
                toaster.showToast(R.string.videomail_requires_SD_card, Toast.LENGTH_LONG)
                finish()
            }
        } else {
            log.d("progressively play from server")
            play(videoFileUri)
        }
    }

    override fun onPause() {
        // Saved before pausing so onResume can seek back to the same spot.
        currentPosition = videoView.currentPosition
        if (videoView.isPlaying) {
            videoView.pause()
        }

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // For a rotation scenario, seek the video to the saved position
        if (currentPosition != 0) {
            videoView.seekTo(currentPosition)
        }

        videoView.start()
    }


    /**
     * Returns null only when every path up to the root fails, since parentFile is null at the
     * root.
     */
    private fun getStatFs(inputFileSystemPath: File?): StatFs? {
        // This is to ensure that you can get stats from a location that exists. Rather than giving an error,
        // walk up the file path until we get stats for a location that exists.
        var fileSystemPath = inputFileSystemPath

        var fsStats: StatFs? = null
        while (fsStats == null && fileSystemPath != null) {
            try {
                fsStats = StatFs(fileSystemPath.path)
            } catch (e: Exception) {
// failed getting stats - keep going up the path
                fileSystemPath = fileSystemPath.parentFile
            }

        }

        return fsStats
    }

    private fun play(videoUri: Uri?) {
        log.d("play: $videoUri from position $currentPosition")

        videoView.setVideoURI(videoUri)
        // Resumes from a position restored after rotation; on a first play this is 0.
        videoView.seekTo(currentPosition)
        videoView.start()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        messageListInterface = null

        super.onServiceDisconnected(name)
    }

    override fun onDestroy() {
        // The download is cancelled and the dialog dismissed so neither outlives the activity.
        if (downloadTask != null) {
            downloadTask!!.cancel(true)
        }
        downloadTask = null

        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }

        super.onDestroy()
    }

    /**
     * An existing file at localPath counts as a finished download and is played without
     * downloading again.
     */
    private fun ensureMessageDownloadedAndPlay() {
        log.d("ensureMessageDownloadedAndPlay")

        val localDestinationPath = localPath
        videoFileLocalUri = Uri.fromFile(localDestinationPath)

        // check if the message already exists on disk
        if (!localDestinationPath.exists()) {
            log.d("local file doesn't already exist")
            // Back on the dialog finishes the activity. onDestroy then cancels the download, and
            // the completion callback sees isFinishing and deletes the file.
            progressDialog = object : ProgressDialog(this@VideoViewerActivity) {
                // Override on back pressed for the progress dialog so that if the user presses back we cancel the download and progress dialog.
                override fun onBackPressed() {
                    log.user("Clicked 'Back' - cancel video view and download")
                    this@VideoViewerActivity.finish()
                }
            }

            // show an indeterminate progress spinner
            progressDialog!!.setMessage(getString(R.string.please_wait))
            progressDialog!!.setCancelable(true)
            progressDialog!!.show()

            val downloadUrl =
                messageListInterface!!.getMessageBodyUri(folder, messageId)

            downloadTask = DownloadFilesTask(this)
            // parameters are the URL and the local file location (uri)
            downloadTask!!.execute(downloadUrl, videoFileLocalUri)
        } else {
            log.d("the download has completed previously")
            // The completion callback is reused with true so the cached file goes through the same
            // play path as a fresh download.
            onDownloadComplete(true)
        }
    }

    /**
     * Recomputed on each access. The name depends only on messageId, e.g. message 42 maps to
     * video/42.mp4 under the external cache directory, whatever the folder.
     */
    private val localPath: File
        get() {
            val cacheDir = CacheUtils(this).getExternalCacheDir(this)
            val videoDir = File(cacheDir, "video")
            return File(videoDir, "$messageId.mp4")
        }

    /**
     * Delete the file in local cache directory, if we were in the middle of loading it.
     */
    private fun cleanupFile() {
        log.d("cleanupFile")

        videoFileLocalUri?.let { localFileUri ->
            val localFilePath = localFileUri.path!!
            val localFile = File(localFilePath)
            log.d("delete file: $localFile")
            localFile.delete()
        }
    }

    override fun onDownloadComplete(result: Boolean) {
        log.d("onDownloadComplete, $result")
        if (progressDialog != null) {
            // Remove the progress dialog
            log.d("dismiss the progress dialog if required")
            progressDialog!!.dismiss()
        }

        // A successful download that finishes after the user has left is deleted rather than kept
        // for next time.
        if (!isFinishing && result) {
            // play from file
            log.d("play from local file")
            play(videoFileLocalUri)
        } else {
            log.d("video no longer needed or download failed")
            cleanupFile()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        log.d("Save instance state")

        // This key must match the one read in onRestoreInstanceState.
        outState.putInt("playback pos", videoView.currentPosition)

        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        log.d("Restore instance state")

        // Restore runs before onResume, so onResume seeks to this position.
        currentPosition = savedInstanceState.getInt("playback pos")

        super.onRestoreInstanceState(savedInstanceState)
    }

    companion object {
        private val log = Logger(VideoViewerActivity::class.java)
    }

}
