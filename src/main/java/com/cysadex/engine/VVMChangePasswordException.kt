/*
 * Keeps the server result string as its message and shows the general change-password error.
 */
package com.cysadex.engine

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

class VVMChangePasswordException(resultString: String): VVMException(resultString) {
  init {
    msgId = R.string.ERROR_CHANGE_PASSWORD_GENERAL
  }
}
