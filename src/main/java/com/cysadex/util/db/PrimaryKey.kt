/*
 * Writes "name INTEGER PRIMARY KEY AUTOINCREMENT", dropping every base qualifier such as NOT NULL.
 */
package com.cysadex.util.db

class PrimaryKey(name: String) : IntDBColumn(name) {

    override fun qualify(sb: StringBuilder) {
        sb.append(" PRIMARY KEY AUTOINCREMENT")
    }

}
