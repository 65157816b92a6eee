package com.cysadex.engine

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

/**
 * The server refuses to accept the new security email.
 */
class VVMLoginEmailAlreadyInUseException : VVMException() {
  /**
   * Reuses the invalid-security-email message for this refusal.
   */
  init {
    msgId = R.string.ERROR_CHANGE_SECURITY_EMAIL_INVALID
  }
}
