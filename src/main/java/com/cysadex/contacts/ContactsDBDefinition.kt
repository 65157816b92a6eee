/*
 * Names the contacts database and its schema version, and defines the BGContactsTable schema with
 * its two indexes. ContactsDBHelper runs the create and drop strings these objects produce.
 */
package com.cysadex.contacts

import android.provider.BaseColumns

import com.cysadex.util.db.DBIndex
import com.cysadex.util.db.DBTable
import com.cysadex.util.db.IndexColumn
import com.cysadex.util.db.PrimaryKey
import com.cysadex.util.db.TextDBColumn

object ContactsDBDefinition {
    const val NAME = "CONTACTS"
    /**
     * This is passed to ContactsDBHelper; raising it calls onUpgrade, which only logs, so the
     * schema stays as it is.
     */
    const val VERSION = 1

    internal class BGContactsTable private constructor() : BaseColumns {
        companion object {
            val TABLE: DBTable
            val CONTACT_BY_E164_NUMBER_INDEX: DBIndex
            val CONTACT_BY_DISPLAY_NAME_INDEX: DBIndex

            const val NAME = "BGContactsTable"

            const val COL_ID = BaseColumns._ID
            const val COL_DIRECTORY_NUMBER = "directory_number"
            const val COL_NAME = "name"
            const val COL_INTERCOM_DIALING_CODE = "intercom_dialing_code"

            /**
             * Each column and index is added through chained addColumn calls. directory_number is
             * unique and not null, so a second row with the same number, or a row without one, is
             * rejected; intercom_dialing_code must also be present.
             */
            init {
                // Table which holds essential contact information for the
                // Background contact list
                // (optimized to provide correlate contact information for huge contact lists)
                TABLE = DBTable(NAME)
                        .addColumn(PrimaryKey(COL_ID))
                        .addColumn(TextDBColumn(COL_NAME))
                        .addColumn(TextDBColumn(COL_DIRECTORY_NUMBER).unique()
                                        .notNull())
                        .addColumn(TextDBColumn(COL_INTERCOM_DIALING_CODE).notNull())

                // Despite its E164 name, this index covers the directory_number column.
                CONTACT_BY_E164_NUMBER_INDEX = DBIndex(
                        "ContactByE164NumberIndex",
                        NAME
                ).addColumn(IndexColumn(COL_DIRECTORY_NUMBER))

                // Indexes the name column, which unlike directory_number may be null and is not
                // unique.
                CONTACT_BY_DISPLAY_NAME_INDEX = DBIndex(
                        "ContactByDisplayNameIndex",
                        NAME
                ).addColumn(IndexColumn(COL_NAME))
            }
        }
    }
}
