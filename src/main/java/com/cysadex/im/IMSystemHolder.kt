/*
 * Keeps one lazily created BaseIMSystem behind synchronized accessors. getIMSystem creates it the
 * first time IMHelper.isEnabled is true, and drops it and returns null whenever IM is disabled.
 * clear discards the instance so the next call builds a new one.
 */
package com.cysadex.im

import com.cysadex.im.frontend.IMHelper
import com.cysadex.log.Logger

import kotlin.jvm.JvmStatic

object IMSystemHolder {
    private var _imSystem: IMSystem? = null
    private val log = Logger(IMSystemHolder::class.java)

    @JvmStatic
    @Synchronized
    fun getIMSystem(): IMSystem? {
        if (IMHelper.isEnabled) {
            if (_imSystem == null) {
                log.i("New BaseIMSystem")
                _imSystem = BaseIMSystem()
            }
            return _imSystem
        } else {
            log.i("IM not enabled, so no IMSystem to return")
            _imSystem = null
            return _imSystem
        }
    }

    @JvmStatic
    @Synchronized
    fun clear() {
        _imSystem = null
    }
}
