/*
 * Base exception whose msgId starts at -1 until a subclass sets it; only subclasses can write it.
 */
package com.cysadex.engine

abstract class VVMException : Exception {
  var msgId: Int = -1
    protected set
  protected constructor() : super()
  protected constructor(resultString: String) : super(resultString)
  protected constructor(throwable: Throwable) : super(throwable)
}
