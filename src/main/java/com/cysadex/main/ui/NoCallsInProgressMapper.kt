package com.cysadex.main.ui

import android.content.Context
import android.content.Intent
import android.util.Pair

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

/**
 * Maps a "no calls in progress" broadcast to false, and ignores any other broadcast.
 */
internal object NoCallsInProgressMapper : Function<Pair<Context, Intent>, ObservableSource<Boolean>> {
    /**
     * Returns a source so a flatMap can emit one false for the matching action and nothing at all
     * for other broadcasts.
     */
    override fun apply(t: Pair<Context, Intent>): Observable<Boolean> {

        val intent: Intent = t.second
        if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.NoCallsInProgress" == intent.action) {
            MainActivity.log.i("Received no calls in progress broadcast")
            return Observable.just(false)
        } else {
            // Ignore any other updates, only concerned about when calls stop
            return Observable.empty()
        }
    }
}
