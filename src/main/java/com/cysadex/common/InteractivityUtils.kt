/*
 * Answers whether the screen is locked or off, and whether a full-screen notification may be
 * shown, by combining the ForegroundTracker state with an API-level check.
 */
package com.cysadex.common

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.os.PowerManager

import androidx.core.content.ContextCompat

import com.cysadex.log.Logger

import org.koin.core.component.KoinComponent

class InteractivityUtils(val context: Context) : KoinComponent {
    private val powerManager: PowerManager? = ContextCompat.getSystemService(context, PowerManager::class.java)
    private val keyguardManager: KeyguardManager? = ContextCompat.getSystemService(context, KeyguardManager::class.java)

    /**
     * True when the keyguard is locked or the device is not interactive. The !! makes this throw
     * if either system service was unavailable at construction.
     */
    fun isDisplayLockedOrOff(): Boolean =
        keyguardManager!!.isKeyguardLocked || !powerManager!!.isInteractive

    fun okToStealForeground(): Boolean {
        // Example: API 28 gives true, while API 29 and later give false.
        val okToStealForeground = Build.VERSION.SDK_INT < 29
        log.i("Can steal foreground: $okToStealForeground")
        return okToStealForeground
    }

    fun okToDisplayFullScreenNotification(): Boolean {
        val isInForeground = foregroundTracker.isForeground
        val canStealFocus = okToStealForeground()
        // On API 29 or later this reduces to the foreground state alone, so an app in the
        // background gets false.
        val okToDisplayFullScreenNotification =  isInForeground || canStealFocus
        log.i("okToDisplayFullScreenNotification: $okToDisplayFullScreenNotification based" +
                " on isInForeground: $isInForeground and can steal foreground: $canStealFocus")
        return okToDisplayFullScreenNotification
    }

    private val rootScope = getKoin()
    /**
     * Resolved from Koin on first use rather than at construction.
     */
    private val foregroundTracker : ForegroundTracker by lazy {
        rootScope.get<ForegroundTracker>()
    }

    companion object {
        private val log = Logger(InteractivityUtils::class.java)
    }
}
