package com.cysadex.common

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message

import com.cysadex.log.Logger

/**
 * A Handler class which supports handling Intents, either immediately or
 * after a delay, on the Handler thread.  Delayed Intents can be cancelled
 * by passing the same Intent instance to cancel.
 */
abstract class IntentHandler(looper: Looper) : Handler(looper) {
    /**
     * Handle an incoming message.
     *
     * Messages carrying an Intent are passed to onHandleIntent; any other
     * message is logged as unexpected.
     */
    @Suppress("MagicNumber")
    override fun handleMessage(msg: Message) {
        // arg1 carries the startId given to send or sendDelayed.
        when (val intent = msg.obj) {
            is Intent -> onHandleIntent(intent, msg.arg1)
            else -> log.e("Unexpected message: $msg")
        }
    }

    /** Send an intent to this handler for immediate processing. */
    @Suppress("MagicNumber")
    fun send(intent: Intent, startId: Int) {
        val msg = obtainMessage()
        msg.arg1 = startId
        msg.obj = intent
        // What 0 marks immediate messages, which cancel never removes.
        msg.what = 0

        // sendMessage returns false when the looper is quitting, and the intent is then dropped.
        if (!sendMessage(msg))
            log.e("Unable to send message to handler thread")
    }

    /** Delay an intent for processing in this handler. */
    @Suppress("MagicNumber")
    fun sendDelayed(intent: Intent, startId: Int, millisDelay: Long) {
        // This implementation is very similar to send, but has a few key
        // differences...
        // 1) We use a non-zero what field in the message, so that we can
        //    identify the pending intent for cancels.
        // 2) We call the delayed send method to post it to our handler thread.
        val msg = obtainMessage()
        msg.arg1 = startId
        msg.obj = intent
        // What 1 is the marker that cancel matches on.
        msg.what = 1
        if (!sendMessageDelayed(msg, millisDelay))
            log.e("Unable to send message to handler thread")
    }

    /** Cancel every delayed message stored here which holds the intent
     *  passed in. */
    fun cancel(intent: Intent) {
        // Handler matches obj by identity, so an equal but different Intent instance is not
        // removed.
        removeMessages(1, intent)
    }

    /** Each subclass must override this appropriately to parse and handle
     *  incoming intents. */
    protected abstract fun onHandleIntent(intent: Intent, startId: Int)

    companion object {
        private val log = Logger(IntentHandler::class.java)
    }
}
