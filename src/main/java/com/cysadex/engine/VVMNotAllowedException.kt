package com.cysadex.engine

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

// Thrown when the service is not allowed, e.g. the user isn't configured for it.
class VVMNotAllowedException : VVMException() {
  /**
   * Shows the not-configured message and carries no text or cause.
   */
  init {
    msgId = R.string.ERROR_NOT_CONFIGURED
  }
}
