/*
 * Posts the cursor's message IDs as a JSON array to mark them unread.
 */
package com.cysadex.engine

class SISendMarkAsUnread : SISendIdList(DatatypesToSend.ALL_MESSAGES_TO_MARK_AS_UNREAD)
