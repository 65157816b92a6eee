package com.cysadex.engine

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

/**
 * Indicates that the account had too many failed login attempts.
 */
class VVMLoginRetryExceededException : VVMException() {
  /**
   * Unlike the blocked-account case, this is not a bad-credentials exception.
   */
  init {
    msgId = R.string.ERROR_RETRY_LIMIT_EXCEEDED
  }
}
