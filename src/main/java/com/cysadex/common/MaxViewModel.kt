package com.cysadex.common

import androidx.lifecycle.ViewModel

import com.cysadex.log.Logger

/* Subclass of ViewModel - WARNING: if you inherit from this class, you *must* also call super.onCleared() upon override */

abstract class MaxViewModel : ViewModel() {
    /**
     * Tagged with the runtime subclass name, so logs show which model was created or cleared.
     */
    private val log = Logger(javaClass.simpleName)
    init {
        log.lifecycle("created")
    }

    override fun onCleared() {
        log.lifecycle("onCleared")
        // ViewModel's own clear work runs after the log line.
        super.onCleared()
    }

}
