/*
 * Holds a bare column name and writes only that name, with no type.
 */
package com.cysadex.util.db

class IndexColumn(private val name: String) {

    fun appendCreateString(sb: StringBuilder) {
        sb.append(name)
    }
}
