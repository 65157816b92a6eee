package com.cysadex.engine

/**
 * Returned when a request to the server fails in a way that will be retried later.
 */
class ResyncTryLaterException  : TryLaterException()
