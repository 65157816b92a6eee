package com.cysadex.callmanager

/**
 * This defines the properties for a CFNRY rule
 */
data class FMFMRule(val order: Int, val number: String?, val ringingTimeout: Int)
