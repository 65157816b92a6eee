package com.cysadex.engine

/**
 * Indicates that the mailbox's cache is full and needs reducing in size.
 */

class VVMCacheFullException : VVMException()
