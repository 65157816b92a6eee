/*
 * Bad-credentials subtype whose init replaces msgId with ERROR_ACCOUNT_BLOCKED.
 */
package com.cysadex.engine

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

class VVMAccountBlockedException : VVMBadCredentialsException() {
  init {
    msgId = R.string.ERROR_ACCOUNT_BLOCKED
  }
}
