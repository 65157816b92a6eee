package com.cysadex.engine

/**
 * Thrown when a failure occurs during a fetch of mailbox changes
 * which requires a resynchronization of the mailbox instead.
 */
class ResyncException : Exception()
