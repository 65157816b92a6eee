package com.cysadex.common.frontend

/**
 * Represents things that can be done by a Logged In activity.
 */
@Deprecated("Why is this marked as Deprecated?")
interface LoggedInInterface {
    /**
     * Activity.onBackPressed returns Unit, so an Activity subclass can't also implement this.
     */
    fun onBackPressed(): Boolean
}
