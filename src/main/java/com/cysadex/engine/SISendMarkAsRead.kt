/*
 * Posts the cursor's message IDs as a JSON array to mark them read.
 */
package com.cysadex.engine

class SISendMarkAsRead : SISendIdList(DatatypesToSend.ALL_MESSAGES_TO_MARK_AS_READ)
