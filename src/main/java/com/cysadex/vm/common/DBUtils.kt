package com.cysadex.vm.common

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

import com.cysadex.common.ManagedCursor
import com.cysadex.util.CloseableUtils
import com.cysadex.util.db.DBTable

object DBUtils{
    /**
     * Each stays 0 until cacheMsgQueryColumnIndices runs, then holds the column position, or -1 if
     * that cursor lacked the column.
     */
    @JvmField var MC_COL_ID: Int = 0
    @JvmField var MC_COL_URGENT: Int = 0
    @JvmField var MC_COL_DATE: Int = 0
    @JvmField var MC_COL_READ: Int = 0
    @JvmField var MC_COL_DURATION: Int = 0
    @JvmField var MC_COL_REMINDER_TIME: Int = 0
    @JvmField var MC_COL_CP_CONTACT_NAME: Int = 0
    @JvmField var MC_COL_PRIVATE: Int = 0
    @JvmField var MC_COL_DIAL_NUMBER: Int = 0
    @JvmField var MC_COL_DISPLAY_NUMBER: Int = 0
    @JvmField var MC_COL_TYPE: Int = 0
    @JvmField var MC_COL_TEXT: Int = 0
    @JvmField var MC_COL_RICH_TEXT: Int = 0
    @JvmField var MC_COL_PAGES: Int = 0
    @JvmField var MC_COL_TRANSCRIPTION_STATUS: Int = 0

    /**
     * Once true, later cursors are never inspected, so every message cursor must share one column
     * layout.
     */
    private var cached = false

    /**
     * Reads only the first row and returns null for a null or empty cursor. The cursor is closed
     * in every case, so callers must not reuse it.
     */
    fun cursorToContent(cursor: Cursor?): ContentValues? {
        try {
            if (cursor != null && cursor.moveToFirst()) {
                val vals = ContentValues(cursor.columnCount)
                DatabaseUtils.cursorRowToContentValues(cursor, vals)
                return vals
            } else {
                return null
            }
        } finally {
            CloseableUtils.safeClose(cursor)
        }
    }

    /**
     * A stored 1 gives true, any other integer gives false, and a missing or null value gives the
     * default; for example, 2 gives false.
     */
    @JvmStatic
    fun getValBool(values: ContentValues, key: String, defVal: Boolean): Boolean {
        var ret = defVal
        val intVal = values.getAsInteger(key)

        if (intVal != null) {
            ret = intVal.toInt() == 1
        }

        return ret
    }

    /**
     * There is no default here, so the named column is expected to be in the cursor.
     */
    fun getNamedColBool(cursor: Cursor, name: String): Boolean {
        return cursor.getInt(cursor.getColumnIndex(name)) == 1
    }

    @Synchronized
    fun cacheMsgQueryColumnIndices(cursor: Cursor) {
        if (!cached) {
            MC_COL_ID = cursor.getColumnIndex("_id")
            MC_COL_URGENT = cursor.getColumnIndex("urgent")
            MC_COL_DATE = cursor.getColumnIndex("date")
            MC_COL_READ = cursor.getColumnIndex("read")
            MC_COL_DURATION = cursor.getColumnIndex("duration")
            MC_COL_REMINDER_TIME = cursor.getColumnIndex("reminder_time")
            MC_COL_CP_CONTACT_NAME = cursor.getColumnIndex("cp_contact_name")
            MC_COL_PRIVATE = cursor.getColumnIndex("private")
            MC_COL_DIAL_NUMBER = cursor.getColumnIndex("dial_number")
            MC_COL_DISPLAY_NUMBER = cursor.getColumnIndex("display_number")
            MC_COL_TYPE = cursor.getColumnIndex("type")
            MC_COL_TEXT = cursor.getColumnIndex("text")
            MC_COL_RICH_TEXT = cursor.getColumnIndex("rich_text")
            MC_COL_PAGES = cursor.getColumnIndex("pages")
            MC_COL_TRANSCRIPTION_STATUS = cursor.getColumnIndex("transcription_status")

            cached = true
        }

    }

    /**
     * Scans the column names and runs ALTER TABLE ADD only when none matches columnName exactly. A
     * null defaultValue adds no DEFAULT clause, while 0 yields " DEFAULT 0".
     */
    @JvmStatic
    fun maybeAddColumnToTable(db: SQLiteDatabase, columnName: String, defaultValue: Any?, table: DBTable) {
        val cursor = ManagedCursor.rawQuery(db, "PRAGMA table_info(" + table.name + ")", null)

        var addColumn = true

        if (cursor != null) {
            while (cursor.moveToNext()) {
                val currentName: String = cursor.getString(cursor.getColumnIndex("name"))
                if (columnName == currentName) {
                    addColumn = false
                    break
                }
            }
            cursor.close()
        }

        if (addColumn) {
            val default = if (defaultValue == null) "" else " DEFAULT $defaultValue"

            db.execSQL("ALTER TABLE ${table.name} ADD $columnName$default")
        }
    }
}
