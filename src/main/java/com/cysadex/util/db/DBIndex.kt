package com.cysadex.util.db

/**
 * An index on columns of one table. SQLite index names are global to the database, and the same
 * index name is used on several tables, so the SQL name is the table name followed by the given
 * name.
 */
class DBIndex(name: String, private val table: String) {
    private val sqlName = table + "_" + name
    private var unique = false
    private val columns = ArrayList<IndexColumn>()

    fun unique(): DBIndex {
        unique = true
        return this
    }

    fun addColumn(column: IndexColumn): DBIndex {
        columns.add(column)
        return this
    }

    /**
     * For example "CREATE UNIQUE INDEX t_i ON t (a,b);". Columns keep the order they were added in.
     */
    val createString: String
        get() {
            val sb = StringBuilder("CREATE ")
            if (unique) {
                sb.append("UNIQUE ")
            }
            sb.append("INDEX ").append(sqlName).append(" ON ").append(table).append(" (")
            columns.forEachIndexed { i, column ->
                if (i > 0) {
                    sb.append(",")
                }
                column.appendCreateString(sb)
            }
            sb.append(");")
            return sb.toString()
        }

    val dropString: String
        get() = "DROP INDEX IF EXISTS $sqlName"
}
