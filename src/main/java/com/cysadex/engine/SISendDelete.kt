package com.cysadex.engine

/**
 * Sender class for deleting.
 */
class SISendDelete : SISendIdList(DatatypesToSend.ALL_MESSAGES_TO_DELETE)
