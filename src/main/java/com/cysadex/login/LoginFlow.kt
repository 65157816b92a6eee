/*
 * Holds one process-wide nullable string, exposed to Java as a static field.
 */
package com.cysadex.login

object LoginFlow {

    @JvmField
    var loginActivityShown: String? = null
}
