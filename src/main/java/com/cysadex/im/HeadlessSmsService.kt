package com.cysadex.im

import android.content.Intent

import androidx.core.app.JobIntentService

import com.cysadex.engine.AppService
import com.cysadex.log.Logger

/**
 * HeadlessSmsService forwards the intent it receives on to the AppService to be handled.
 */
class HeadlessSmsService : JobIntentService() {
    companion object {
        private val log = Logger(HeadlessSmsService::class.java)
    }

    override fun onHandleWork(intent: Intent) {
        log.d("Got Headless SMS intent")
        // setClass retargets the same intent, so AppService receives its action, data and extras
        // unchanged.
        startService(intent.setClass(this, AppService::class.java))
    }
}
