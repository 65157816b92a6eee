/*
 * TEXT column whose default is written as a quoted SQL string literal.
 */
package com.cysadex.util.db

import android.database.DatabaseUtils

class TextDBColumn : DBColumn {

    private val default: String?

    constructor(name: String) : super(name) {
        default = null
    }

    constructor(name: String, defaultVal: String) : super(name) {
        hasDefault = true
        default = defaultVal
    }

    /**
     * Only reached when hasDefault is set, so default is non-null here; "it's" is written as
     * 'it''s'.
     */
    override fun appendDefault(sb: StringBuilder) {
        sb.append(DatabaseUtils.sqlEscapeString(default))
    }

    override fun getTypeString(): String {
        return "TEXT"
    }

}
