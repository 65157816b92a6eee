package com.cysadex.call

import android.content.Context
import android.content.ContextWrapper

/**
 * A simple wrapper that allows for differentiation between the Activity that has been shown on the lockscreen
 * context, and one that has not been.
 */
class LockScreenContext(base: Context) : ContextWrapper(base)
