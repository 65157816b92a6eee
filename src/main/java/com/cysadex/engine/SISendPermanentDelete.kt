/*
 * Posts message IDs as a JSON array, with parameters folder=Trash, for deletion.
 */
package com.cysadex.engine

class SISendPermanentDelete : SISendIdList(DatatypesToSend.ALL_MESSAGES_TO_DELETE, "folder=Trash")
