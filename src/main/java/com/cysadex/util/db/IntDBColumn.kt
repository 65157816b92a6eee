/*
 * INTEGER column whose default can be either a number or a string.
 */
package com.cysadex.util.db

open class IntDBColumn : DBColumn {

    private val default: Int
    private var stringDefault: String? = null

    constructor(name: String) : super(name) {
        default = -1
    }

    constructor(name: String, defaultVal: Int) : super(name) {
        hasDefault = true
        default = defaultVal
    }

    fun setDefault(stringDefault: String): IntDBColumn {
        hasDefault = true
        this.stringDefault = stringDefault
        return this
    }

    /**
     * A string set through setDefault wins over the numeric default and is written as is, without
     * quoting; new IntDBColumn("n", 5) writes 5.
     */
    override fun appendDefault(sb: StringBuilder) {
        sb.append(if (stringDefault == null) default else stringDefault)
    }

    override fun getTypeString(): String {
        return "INTEGER"
    }

}
