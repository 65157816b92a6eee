package com.cysadex.callmanager

/**
 * Simple holder for global scope
 */
internal object ICMHolder {
    /**
     * A SimpleICM
     */
    @JvmField var simpleICM: SimpleICM? = null
}
