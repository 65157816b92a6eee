package com.cysadex.engine

/**
 * Returned when a failure occurs during a fetch of mailbox changes,
 * which should retry right away.
 *
 */
class RetryNowException : Exception()
