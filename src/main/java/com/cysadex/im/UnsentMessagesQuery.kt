/*
 * Defines the projection, filter and oldest-first order for undeleted rows with dir 1 and
 * delivery_state 2; the COL_ constants index PROJECTION.
 */
package com.cysadex.im

object UnsentMessagesQuery {

    @JvmField
    val PROJECTION = arrayOf(
        "_id",
        "remote_jid",
        "conversation_id",
        "text",
        "type"
    )
    const val QUERY = "dir=1 AND delivery_state=2 AND deleted=0"

    const val ORDERBY = "date ASC"

    const val COL_ID = 0
    const val COL_REMOTE_JID = 1
    const val COL_CONVERSATION_ID = 2
    const val COL_TEXT = 3
    const val COL_TYPE = 4
}
