/*
 * Tracks foreground state from lifecycle start and stop callbacks and tells registered listeners
 * only when that state actually changes. Each callback copies the old value into wasForeground
 * before writing the new one, so a repeated onStart or onStop only logs. Listeners live in a
 * copy-on-write list, so they can be added or removed, even from inside a callback, while a
 * notification loop runs over its snapshot.
 */
package com.cysadex.common

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.cysadex.log.Logger

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps track of whether the app is currently in the foreground.
 */
class ForegroundTracker : DefaultLifecycleObserver {
    /**
     * Readable by anyone but changed only by onStart and onStop. It starts false, so the first
     * onStart counts as a move to the foreground.
     */
    var isForeground = false
        private set
    private var wasForeground = false
    private val listeners: CopyOnWriteArrayList<ForegroundListener> = CopyOnWriteArrayList()

    fun addListener(listener: ForegroundListener) {
        log.i("Add App foreground Listener")
        listeners += listener
    }

    fun removeListener(listener: ForegroundListener) {
        log.i("Remove App foreground Listener")
        listeners -= listener
    }

    override fun onStart(owner: LifecycleOwner) {
        wasForeground = isForeground
        isForeground = true
        if (!wasForeground) {
            log.i("App moved to foreground")
            for (listener in listeners) {
                // A throwing listener is logged and skipped, so the remaining listeners are still
                // called.
                try {
                    listener.onBecameForeground()
                } catch (e: Exception) {
                    log.exception("Listener threw exception!", e)
                }
            }
        } else {
            log.d("App still in foreground")
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        wasForeground = isForeground
        isForeground = false
        if (wasForeground) {
            log.i("App moved to background")
            for (listener in listeners) {
                try {
                    listener.onBecameBackground()
                } catch (e: Exception) {
                    log.exception("Listener threw exception!", e)
                }
            }
        } else {
            log.d("App still in background")
        }
    }

    interface ForegroundListener {
        fun onBecameForeground()
        fun onBecameBackground()
    }

    companion object {
        private val log = Logger(ForegroundTracker::class.java)
    }
}
