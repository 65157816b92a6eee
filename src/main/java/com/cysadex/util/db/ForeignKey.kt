/*
 * Integer column that keeps the base qualifiers and then adds a cascading reference, e.g.
 * "owner_id INTEGER REFERENCES owners ON DELETE CASCADE".
 */
package com.cysadex.util.db

class ForeignKey(name: String, private val referencedTable: String) : IntDBColumn(name) {

    override fun qualify(sb: StringBuilder) {
        super.qualify(sb)
        sb.append(" REFERENCES ")
                .append(referencedTable)
                .append(" ON DELETE CASCADE")
    }

}
