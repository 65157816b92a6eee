/*
 * Open exception with no message or cause, so subclasses can extend it.
 */
package com.cysadex.engine

open class TryLaterException: Exception()
