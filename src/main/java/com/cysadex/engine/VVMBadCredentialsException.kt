package com.cysadex.engine

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

// Shows a generic "bad credentials" message to the user.
open class VVMBadCredentialsException : VVMException {
  /**
   * Both constructors set the same message; only the cause differs.
   */
  constructor() {
    msgId = R.string.ERROR_BAD_CREDENTIALS
  }

  constructor(cause: Throwable) : super(cause) {
    msgId = R.string.ERROR_BAD_CREDENTIALS
  }

}
