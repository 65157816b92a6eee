/*
 * Exception with no message or cause, shown with ERROR_NOT_INITIALISED.
 */
package com.cysadex.engine

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

class VVMBlockUninitializedException : VVMException() {
  init {
    msgId = R.string.ERROR_NOT_INITIALISED
  }
}
