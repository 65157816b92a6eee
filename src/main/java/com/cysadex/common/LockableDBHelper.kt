package com.cysadex.common

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.cysadex.log.Logger

import java.util.concurrent.locks.ReentrantLock

/*
 * A subclass of SQLiteOpenHelper that uses a lock to ensure only a single
 * thread can access the database at a time.  Only provides the two methods
 * for locking explicitly, with the inability to call the write method without
 * locking meaning that we can't write to the DB without locking.
 *
 * Uses a reentrant lock, so each get*Database call in the same thread needs
 * to be matched with a release (i.e. it just increments a held count). A call
 * that throws has already released its own hold.
 */
abstract class LockableDBHelper(
    context: Context,
    name: String,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int
) :
    SQLiteOpenHelper(context, name, factory, version) {
    /**
     * Reentrant, so each get*Database call on a thread raises the hold count by one and needs its
     * own release.
     */
    private val databaseLock: ReentrantLock = ReentrantLock()

    override fun getWritableDatabase(): SQLiteDatabase {
        // Taken before the database is opened, so opening or upgrading runs under the lock.
        lock()
        try {
            return super.getWritableDatabase()
        } catch (e: Throwable) {
            release()
            throw e
        }
    }

    override fun getReadableDatabase(): SQLiteDatabase {
        lock()
        try {
            return super.getReadableDatabase()
        } catch (e: Throwable) {
            release()
            throw e
        }
    }

    @Suppress("MagicNumber")
    private fun lock() {
        log.d("Locking " + databaseLock.holdCount)
        databaseLock.lock()
        log.d("Locked " + databaseLock.holdCount)
    }

    @Suppress("MagicNumber")
    fun release() {
        // Read before unlocking, since afterwards a waiter may already have taken the lock.
        val waiting = databaseLock.queueLength
        databaseLock.unlock()
        log.d(
            "Unlocked " + databaseLock.holdCount + " " +
                    if (waiting > 0) " with $waiting queued" else ""
        )
    }

    fun clearDatabase() {
        // Takes the lock; the finally releases it once, even if the reset fails.
        val db = writableDatabase
        try {
            reset(db)
        } catch (e: SQLiteException) {
            log.exception("Error resetting DB: ", e)
        } finally {
            release()
        }
    }

    /**
     * Drops everything, then recreates the schema through onCreate.
     */
    protected fun reset(db: SQLiteDatabase) {
        dropEverything(db)
        onCreate(db)
    }

    protected abstract fun dropEverything(db: SQLiteDatabase)

    companion object {
        private val log = Logger(LockableDBHelper::class.java)
    }
}
