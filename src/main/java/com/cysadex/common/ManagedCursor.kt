/*
 * Runs database and content-resolver queries and passes each result through wrap, which hands back
 * the same cursor it receives. Callers therefore get the underlying cursor, or null when the query
 * returned null. A ManagedCursor can only be built inside this class, and when TRACK_CURSORS is
 * true its close also removes it from the cursors map.
 */
package com.cysadex.common

import android.content.ContentResolver
import android.database.Cursor
import android.database.CursorWrapper
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

import java.util.concurrent.ConcurrentHashMap

/**
 * Query helpers whose results pass through wrap, with optional tracking
 * of open cursors.
 */
class ManagedCursor private constructor(cursor: Cursor) : CursorWrapper(cursor) {
    override fun close() {
        super.close()
        // TRACK_CURSORS is a compile-time false, so this branch does not run and the null map is
        // never touched.
        if (TRACK_CURSORS) {
            cursors!!.remove(this)
        }
    }

    companion object {
        private const val TRACK_CURSORS = false

        /**
         * Null unless tracking is on; in the non-null case the map links each cursor to a
         * Throwable.
         */
        @Suppress("RemoveRedundantQualifierName")
        private val cursors: ConcurrentHashMap<Cursor, Throwable>? =
            if (TRACK_CURSORS) ConcurrentHashMap() else null

        @JvmStatic
        fun query(
            db: SQLiteDatabase,
            tableName: String,
            columns: Array<String>?,
            selection: String?,
            selectionArgs: Array<String>?,
            groupBy: String?,
            having: String?,
            orderBy: String?
        ): Cursor? {
            val c = db.query(
                tableName, columns,
                selection, selectionArgs, groupBy, having, orderBy
            )
            return wrap(c)
        }

        @JvmStatic
        fun rawQuery(db: SQLiteDatabase, sql: String, selectionArgs: Array<String>?): Cursor? {
            val cursor = db.rawQuery(sql, selectionArgs)
            return wrap(cursor)
        }

        @JvmStatic
        fun query(cr: ContentResolver, uri: Uri, projection: Array<String>?): Cursor? {
            val cursor = cr.query(uri, projection, null, null, null)
            return wrap(cursor)
        }

        @JvmStatic
        fun query(
            cr: ContentResolver,
            uri: Uri,
            projection: Array<String>?,
            selection: String?,
            selectionArgs: Array<String>?,
            sortOrder: String?
        ): Cursor? {
            return wrap(cr.query(uri, projection, selection, selectionArgs, sortOrder))
        }

        /**
         * Returns its argument unchanged; no ManagedCursor is created here.
         */
        @JvmStatic
        fun wrap(cursor: Cursor?): Cursor? {
            return cursor
        }

    }
}
