/*
 * Maps each context-and-intent pair to a new plain object and ignores both values, so every
 * broadcast becomes one distinct signal.
 */
package com.cysadex.main.ui

import android.content.Context
import android.content.Intent
import android.util.Pair

import io.reactivex.functions.Function

internal object CosDisposableMapper : Function<Pair<Context, Intent>, Any> {
    @Throws(Exception::class)
    override fun apply(pair: Pair<Context, Intent>): Any {
        return Any()
    }
}
