package com.cysadex.engine

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.cysadex.log.Logger

/**
 * Service that allows the framework to control our SyncAdapter
 */
class MessagesSyncService : Service() {
    companion object {
        private val log = Logger(MessagesSyncService::class.java)
        // Storing the SyncAdapter object that handles synchronization in a static
        // variable makes it available to the binder method, which in turn makes it
        // available to the system
        private var messagesSyncAdapter: MessagesSyncAdapter? = null

        // Object to use as a thread-safe lock
        private val syncAdapterLock = Any()
    }

    /**
     * The adapter lives in the companion object, and the lock keeps concurrent onCreate calls from
     * building more than one.
     */
    override fun onCreate() {
        super.onCreate()

        // Create the sync adapter as a singleton.
        synchronized(syncAdapterLock) {
            if (messagesSyncAdapter == null) {
                messagesSyncAdapter = MessagesSyncAdapter(applicationContext)
            }
        }

    }

    override fun onDestroy() {
        log.d("onDestroy")
        // Clearing the adapter means the next onCreate builds a new one.
        messagesSyncAdapter = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        // Requires onCreate to have set the adapter; a null adapter makes !! throw
        // NullPointerException.
        return messagesSyncAdapter!!.syncAdapterBinder
    }
}
