/*
 * Runs a query and emits the sum of the first column over all rows as a single value.
 */
package com.cysadex.main.ui

import com.squareup.sqlbrite3.SqlBrite

import io.reactivex.Observable
import io.reactivex.functions.Function

internal object QueryCountMapper : Function<SqlBrite.Query, Observable<Int>> {
    @Throws(Exception::class)
    override fun apply(query: SqlBrite.Query): Observable<Int> {
        var count = 0
        val cursor = query.run()
        // An empty result sums to 0; a null cursor throws.
        while (cursor!!.moveToNext()) {
            count += cursor.getInt(0)
        }
        cursor.close()
        return Observable.just(count)
    }
}
