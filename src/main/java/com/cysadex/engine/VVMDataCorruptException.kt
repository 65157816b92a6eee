/*
 * Session exception that records a JSON parse failure as its cause and is shown with
 * ERROR_NO_PASSWORD.
 */
package com.cysadex.engine

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import org.json.JSONException

class VVMDataCorruptException(e: JSONException, session: String)
    : VVMSessionException(session) {
  init {
    msgId = R.string.ERROR_NO_PASSWORD
    initCause(e)
  }
}
