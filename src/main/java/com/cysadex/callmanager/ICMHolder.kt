package com.cysadex.callmanager

/**
 * Simple holder for global scope
 */
internal object ICMHolder {
    /**
     * A SimpleICM
     */
    lateinit var simpleICM: SimpleICM
}
