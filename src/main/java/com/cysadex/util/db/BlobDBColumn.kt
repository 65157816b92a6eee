package com.cysadex.util.db

/**
 * A database column that can store a blob of data (such as an image, for example).
 */
class BlobDBColumn(name: String) : DBColumn(name) {

    /**
     * No default is ever emitted: hasDefault stays false and appendDefault is not overridden.
     */
    override fun getTypeString() = "BLOB"

}
