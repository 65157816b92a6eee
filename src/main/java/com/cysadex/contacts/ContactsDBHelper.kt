/*
 * Manages the contacts database named and versioned by ContactsDBDefinition through
 * LockableDBHelper. onCreate builds the table and then both indexes, and dropEverything removes
 * them in reverse order.
 */
package com.cysadex.contacts

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase

import com.cysadex.common.LockableDBHelper
import com.cysadex.log.Logger

/**
 * Helper class to manage the Background contacts database
 */
class ContactsDBHelper(context: Context) : LockableDBHelper(context, ContactsDBDefinition.NAME, null, ContactsDBDefinition.VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        log.i("Create Contacts DB")
        try {
            // The table is created first because both indexes refer to it.
            db.execSQL(ContactsDBDefinition.BGContactsTable.TABLE.createString)
            db.execSQL(ContactsDBDefinition.BGContactsTable.CONTACT_BY_E164_NUMBER_INDEX.createString)
            db.execSQL(ContactsDBDefinition.BGContactsTable.CONTACT_BY_DISPLAY_NAME_INDEX.createString)
        } catch (e: SQLException) {
            log.exception("Failed to create DB", e)
            // Rethrown after logging, so a failed create reaches whoever opened the database.
            throw e
        }
    }

    /**
     * Only logs the version change and does not alter the schema.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        log.i("Contacts database upgrade from $oldVersion to $newVersion")
    }

    override fun dropEverything(db: SQLiteDatabase) {
        // The indexes are dropped before the table they belong to.
        db.execSQL(ContactsDBDefinition.BGContactsTable.CONTACT_BY_DISPLAY_NAME_INDEX.dropString)
        db.execSQL(ContactsDBDefinition.BGContactsTable.CONTACT_BY_E164_NUMBER_INDEX.dropString)
        db.execSQL(ContactsDBDefinition.BGContactsTable.TABLE.dropString)
    }

    companion object {
        private val log = Logger(ContactsDBHelper::class.java)
    }
}
