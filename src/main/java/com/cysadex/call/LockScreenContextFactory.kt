package com.cysadex.call

import android.content.Context

/**
 * Factory class responsible of returning a new instance of LockScreenContext.
 */
class LockScreenContextFactory {
    /**
     * Each call wraps base in a fresh LockScreenContext. No instance is cached.
     */
    fun getNewContext(base: Context): LockScreenContext {
        return LockScreenContext(base)
    }
}
