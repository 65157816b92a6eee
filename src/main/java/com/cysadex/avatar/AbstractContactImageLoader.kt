package com.cysadex.avatar

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.ImageView

import com.cysadex.contacts.ContactNumberUtils
import com.cysadex.contacts.ContactUtils
import com.cysadex.contacts.RawContactUtils
import com.cysadex.log.Logger
import com.cysadex.util.CloseableUtils

import java.io.InputStream
import java.util.LinkedList

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Helper class to keep the images of contacts in lists up to date.
 *
 * This is structured as an abstract class to allow us to request images by multiple types
 * of identifier.
 *
 * Currently concrete subclasses:
 * @see[IDContactImageLoader] - contacts identified by Android Contact ID
 */
abstract class AbstractContactImageLoader<T>(protected val mContext: Context,
                                             private val mUiHandler: Handler?,
                                             photoSize: ImageSize) : KoinComponent {

    /**
     * Resolved lazily through Koin the first time the background thread uses them.
     */
    protected val contactUtils: ContactUtils by inject()
    protected val contactNumberUtils: ContactNumberUtils by inject()
    protected val rawContactUtils: RawContactUtils by inject()

    private val imageCache = ContactImageCache<T>(CACHE_SIZE)
    private val unknownPicture: Drawable = photoSize.getUnknownContactPhoto(mContext)
    private val groupContactPicture: Drawable = photoSize.getGroupContactPhoto(mContext)
    private val maxContactPicture: Drawable = photoSize.getMaxContactPhoto(mContext)
    private val imageLoadHandler: ImageLoadHandler

    init {
        imageCache.setDefaultPictures(unknownPicture, groupContactPicture, maxContactPicture)
        val handlerThread = getHandlerThread()
        // getHandlerThread already starts a new thread. This check stops start() being called
        // twice, which would throw.
        if (!handlerThread.isAlive) {
            handlerThread.start()
        }
        // Reading looper blocks until the background thread has prepared its looper.
        imageLoadHandler = ImageLoadHandler(handlerThread.looper)
    }

    fun onDestroy() {
        // Only messages with this what code are removed. A queued view still holds the tag used
        // later to match results.
        imageLoadHandler.removeMessages(REQUEST_IMAGE_MESSAGE)
        imageCache.clear()
    }

    fun clearCache() {
        imageCache.clear()
    }

    fun expireCache() {
        imageCache.expire()
    }

    /**
     * Call this whenever you want to use an image view to show a contact image.
     * Shows a cached image right away if there is one, and if necessary sends a
     * message to the background thread to do a database lookup.
     */
    fun setContactImage(id: T?, imageView: ImageView) {
        if (id != null) {
            // The tag carries the ID to the background thread. It is checked again on the UI
            // thread to detect a recycled view.
            imageView.tag = id

            //Check the cache for the current image
            val cachedImage = imageCache.synchronizedGet(id)
            if (cachedImage != null) {
                log.d("Image $id was ${if (cachedImage.isExpired) "expired" else "already cached"}")
                // An expired image is shown at once, while a reload is still requested below.
                setDrawableSync(cachedImage.drawable, imageView)
            }

            if (cachedImage == null || cachedImage.isExpired) {
                //Either we know we need to load a new picture, or we found an old one.
                log.d("requesting image $id")
                // Hide the view only when nothing is cached, so an expired image stays visible
                // until it is replaced.
                if (cachedImage == null) {
                    //Hide the view until the real image has been loaded
                    imageView.visibility = View.INVISIBLE
                }
                // The view is queued, not the ID. If the view is reused before processing, the
                // latest tag is loaded.
                imageLoadHandler.requestImage(imageView)
            }
        } else {
            //id is null so we should display the unknown picture
            setDrawableSync(unknownPicture, imageView)
        }
    }

    /**
     * Use this method when the image in question relates to a group conversation rather than a
     * contact.
     */
    fun setGroupContactImage(imageView: ImageView) {
        setDrawableSync(groupContactPicture, imageView)
    }

    /**
     * Sets the given drawable into the image view and makes the view visible.
     */
    internal fun setDrawableSync(image: Drawable?, imageView: ImageView) {
        imageView.setImageDrawable(image)
        // This undoes the INVISIBLE set while the first load was pending.
        imageView.visibility = View.VISIBLE
        log.d("Set image ${imageView.tag} into ${imageView.hashCode()}")
    }

    /**
     * Transforms our ID into a Long contactId for Android.
     *
     * Can return null if no contact ID could be found - if this is returned by the loader,
     * then the unknown contact pic will still be used.
     */
    protected abstract fun getContactId(id: T?): Long?

    /**
     * Handler designed to run in a background thread and load contact images there
     */
    private inner class ImageLoadHandler(looper: Looper) : Handler(looper) {

        /*
         * Since the imageview might move to another area in the list, or
         * digressions at the top of the list might change the arrangement
         * of rows between requests for images and their corresponding callbacks,
         * maintain our own copy of the queue of image load requests
         */
        private val imageRequestQueue: LinkedList<ImageView> = LinkedList()

        fun requestImage(imageView: ImageView) {
            synchronized(this) {
                // Duplicates are found by view identity. The lookup is linear, but the queue is
                // short.
                if (!imageRequestQueue.contains(imageView)) {
                    imageRequestQueue.add(imageView)
                    log.d("Send a kick message")

                    /*
                     * Send several kick messages to the request handler. If one
                     * image is queued up, only one will be processed; other
                     * kick messages will be ignored. If many images are queued
                     * up they will get handled by one kick message, while others
                     * will get ignored.
                     */
                    for (i in 0 until NUM_KICK_MESSAGES) {
                        // Returns false once the looper is quitting, for example after stopThread.
                        if (!sendEmptyMessage(REQUEST_IMAGE_MESSAGE + i)) {
                            log.e("Failed to kick image loader thread")
                        }
                    }
                } else {
                    log.d("Discard request since " +
                            "imageView#${Integer.toHexString(imageView.hashCode())} " +
                            "already queued")
                }
            }
        }

        /**
         * Callback for handling requests for contact images.
         * Processes queued image views until the queue is empty.
         */
        override fun handleMessage(msg: Message) {
            log.d("OK, we've been kicked")
            // Drain the whole queue, so the remaining kick messages find it empty and return at
            // once.
            while (true) {
                val imageViewToBeLoaded: ImageView?
                synchronized(this) {
                    log.d("Queue contains ${imageRequestQueue.size} items")
                    // The lock covers only the poll, so requestImage on the UI thread is never
                    // blocked by a decode.
                    imageViewToBeLoaded = imageRequestQueue.poll()
                }
                if (imageViewToBeLoaded == null) {
                    log.v("Nothing left to do, so breaking out of loop")
                    break
                }
                processImageView(imageViewToBeLoaded)
            }
        }

        /**
         * Logs messages just before they are dispatched by this handler.
         */
        override fun dispatchMessage(msg: Message) {
            log.d("Dispatch message " + msg)
            super.dispatchMessage(msg)
        }

        /**
         * Retrieves the picture for a given image view, either from the cache or by
         * loading the contact's photo, and posts it to the UI thread.
         *
         * @param imageView the view whose tag holds the ID of the image to load
         */
        private fun processImageView(imageView: ImageView) {
            //The ID has actually already been recorded as the image view's tag
            val imageID = imageView.tag as T?

            var image = imageCache.synchronizedGet(imageID)
            var drawableToSet: Drawable? = null
            // Check the cache again, since another view with the same ID may already have loaded
            // it.
            if (image == null || image.isExpired) {
                val contactID = getContactId(imageID)
                val imageStream: InputStream? = contactUtils.openPhotoInputStream(contactID)

                drawableToSet = if (imageStream == null) {
                    // With no photo stream, CommPortal contacts get the max picture and everyone
                    // else gets the unknown picture.
                    if (contactID != null && rawContactUtils.isCommPortalContact(contactID)) {
                        maxContactPicture
                    } else {
                        unknownPicture
                    }
                } else {
                    try {
                        Drawable.createFromStream(imageStream, "dummy.png")
                                .also { CloseableUtils.safeClose(imageStream) }
                    } catch (e: OutOfMemoryError) {
                        log.exception("Could not decode picture for $imageID", e)
                        null
                    } ?: unknownPicture
                }
                // Fallback pictures are cached too, so a contact without a photo is not looked up
                // again until expired or evicted.
                imageCache.synchronizedPut(imageID, drawableToSet)
            } else {
                drawableToSet = image.drawable
            }

            /*
             * Now set the drawable on the image view if mUiHandler is not null.
             * Without a UI handler there is no thread to post the result to.
             */
            val uiHandlerVal = mUiHandler
            if (uiHandlerVal != null) {
                //At this point we either have a bitmap downloaded or a dummy bitmap
                // Set the contact picture on the UI thread by sending a runnable
                val imageID2 = imageID
                // Copied into vals so the posted lambda captures fixed values.
                val drawableToSet2: Drawable? = drawableToSet
                uiHandlerVal.post {
                    val imageIDNow = imageView.tag
                    // Drop the result if the view has since been bound to another ID.
                    if (imageIDNow != null && imageIDNow == imageID2) {
                        setDrawableSync(drawableToSet2, imageView)
                    } else {
                        log.d("Not changing image since tag now " + imageIDNow + " not " + imageID2)
                    }
                }
            }
        }
    }

    companion object {
        //The maximum size of the contact image cache (will include dummy pictures)
        private const val CACHE_SIZE = 20
        //Number of kick messages sent to the background handler per image request
        private const val NUM_KICK_MESSAGES = 3
        /**
         * Kick messages use what codes 0 to NUM_KICK_MESSAGES - 1.
         */
        private const val REQUEST_IMAGE_MESSAGE = 0

        /**
         * One background thread is shared by every loader instance.
         */
        private var backgroundHandlerThread: HandlerThread? = null

        private fun getHandlerThread(): HandlerThread {
            if (backgroundHandlerThread == null) {
                backgroundHandlerThread = HandlerThread("ContactImageHandler")
                backgroundHandlerThread!!.start()
            }
            return backgroundHandlerThread!!
        }

        /**
         * Loaders that already exist keep handlers on the quit looper. Only loaders created later
         * get a new thread.
         */
        fun stopThread() {
            backgroundHandlerThread?.quit()
            backgroundHandlerThread = null
        }

        internal val log = Logger(AbstractContactImageLoader::class.java)
    }
}
