/*
 * Session exception for a bad request, shown with the ERROR_NO_PASSWORD message.
 */
package com.cysadex.engine

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

class VVMBadRequestException(session: String) : VVMSessionException(session) {

  init {
    msgId = R.string.ERROR_NO_PASSWORD
  }
}
