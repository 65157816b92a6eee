/*
 * Emits a BOOLEAN column whose default, when one is given, is written as 1 or 0.
 */
package com.cysadex.util.db

class BoolDBColumn : DBColumn {

    private val default: Boolean

    constructor(name: String) : super(name) {
        default = false
    }

    /**
     * Only this constructor switches the DEFAULT clause on.
     */
    constructor(name: String, defaultVal: Boolean) : super(name) {
        hasDefault = true
        default = defaultVal
    }

    override fun appendDefault(sb: StringBuilder) {
        sb.append(if (default) "1" else "0")
    }

    override fun getTypeString() = "BOOLEAN"
}
