/*
 * Exposes search text as an RxJava Observable of strings for subscribers.
 */
package com.cysadex.contacts

import io.reactivex.Observable

interface Searchable {
    fun searchObservable(): Observable<String>
}
