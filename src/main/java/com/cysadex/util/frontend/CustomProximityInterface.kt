/*
 * Declares one callback that hands implementers a boolean named screenLocked.
 */
package com.cysadex.util.frontend

interface CustomProximityInterface {
    fun respectCustomProximityLock(screenLocked: Boolean)
}
