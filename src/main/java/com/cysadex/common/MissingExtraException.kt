/*
 * Unchecked exception whose message names the missing mandatory extra key.
 */
package com.cysadex.common

internal class MissingExtraException(extraKey: String) :
    RuntimeException("Attempted to create activity without mandatory parameter $extraKey")
