/*
 * Collects columns by name and builds the CREATE TABLE and DROP TABLE statements for the table,
 * plus the names of the columns flagged for the list view.
 */
package com.cysadex.util.db

import com.cysadex.log.Logger

import java.util.Hashtable

class DBTable(val name: String) {

    private val columns: Hashtable<String, DBColumn> = Hashtable()

    /**
     * Adding a column whose name is already present replaces the earlier one.
     */
    fun addColumn(column: DBColumn): DBTable {
        if (log.isLoggingVerbose()) log.v("Adding column: ", column)
        columns[column.name] = column
        return this
    }

    val createString: String
        get() {
            log.d("Building create string")
            val sb = StringBuilder()
            sb.append("CREATE TABLE ")
                    .append(name)
                    .append(" (")
            // Columns come out in Hashtable enumeration order, not in the order they were added.
            val cols = columns.elements()
            if (cols.hasMoreElements()) {
                // A comma is written only when another column follows, so the last has none; with
                // no columns the parentheses stay empty.
                while (true) {
                    val nextCol = cols.nextElement()
                    nextCol.appendCreateString(sb)
                    if (cols.hasMoreElements()) {
                        sb.append(",")
                    } else {
                        break
                    }
                }
            }
            sb.append(");")
            val result = sb.toString()
            if (log.isLoggingVerbose()) log.v(result)
            return result
        }

    val dropString: String
        get() = "DROP TABLE IF EXISTS $name"

    /**
     * Keeps only the columns marked with inListView, in the same enumeration order.
     */
    val listViewColArray: Array<String>
        get() {
        val colList = ArrayList<String>()
        val cols = columns.elements()
        while (cols.hasMoreElements()) {
            val col = cols.nextElement()
            if (col.isInListView) {
                colList.add(col.name)
            }
        }
        return colList.toTypedArray()
        }

    companion object {

        private val log = Logger(DBTable::class.java)
    }

}
