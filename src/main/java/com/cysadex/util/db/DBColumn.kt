/*
 * Base for column definitions that each render one "name TYPE qualifiers" fragment of a CREATE
 * TABLE statement; subclasses supply the type and default text and may override qualify.
 */
package com.cysadex.util.db

abstract class DBColumn(val name: String) {

    protected var unique: Boolean = false
    var isInListView = false
        private set

    private var notNull: Boolean = false
    private var caseSensitive: Boolean = true
    protected var hasDefault: Boolean = false

    /**
     * These setters return DBColumn, so subclass-only calls such as IntDBColumn.setDefault must
     * come before them in a chain.
     */
    fun inListView(): DBColumn {
        isInListView = true
        return this
    }

    fun unique(): DBColumn {
        unique = true
        return this
    }

    fun caseInsensitive(): DBColumn {
        caseSensitive = false
        return this
    }

    fun notNull(): DBColumn {
        notNull = true
        return this
    }

    protected abstract fun getTypeString(): String

    fun appendCreateString(sb: StringBuilder) {
        sb.append(name)
        sb.append(" ")
        sb.append(getTypeString())
        qualify(sb)
    }

    /**
     * Qualifiers are appended in the fixed order NOT NULL, DEFAULT, UNIQUE, COLLATE NOCASE; for
     * example TextDBColumn("title", "x").notNull().caseInsensitive() gives "title TEXT NOT NULL
     * DEFAULT 'x' COLLATE NOCASE".
     */
    protected open fun qualify(sb: StringBuilder) {
        if (notNull) {
            sb.append(" NOT NULL")
        }
        if (hasDefault) {
            sb.append(" DEFAULT ")
            appendDefault(sb)
        }
        if (unique) {
            sb.append(" UNIQUE")
        }
        if (!caseSensitive) {
            sb.append(" COLLATE NOCASE")
        }
    }

    protected open fun appendDefault(sb: StringBuilder) {
    }

}
