package com.cysadex.engine

// Abstract class holding VVMException that indicate some sort of session failure. We
// store the session ID on the object, so that in handling the error we can compare
// if we are handling an error from the very latest session or an out of date one.
abstract class VVMSessionException(val session: String?) : VVMException()
