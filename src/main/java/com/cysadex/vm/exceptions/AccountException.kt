/*
 * Base for account errors that each subclass resolves against an activity.
 */
package com.cysadex.vm.exceptions

import android.app.Activity

abstract class AccountException : Exception() {
    abstract fun handle(activity: Activity)
}
