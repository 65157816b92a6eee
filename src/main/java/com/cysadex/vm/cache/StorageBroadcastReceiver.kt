/*
 * Passes media-mounted broadcasts on to Caches, along with whether the mounted storage is
 * read-only.
 */
package com.cysadex.vm.cache

import android.content.Context
import android.content.Intent

import com.cysadex.common.MaxBroadcastReceiver

class StorageBroadcastReceiver(private val caches: Caches) : MaxBroadcastReceiver(Intent.ACTION_MEDIA_MOUNTED) {

    override fun onReceive(context: Context, intent: Intent?) {

        if (action == intent?.action) {
            // A missing read-only extra is treated as read-only.
            caches.onMediaMounted(intent.getBooleanExtra("read-only", true))
        }
    }
}
