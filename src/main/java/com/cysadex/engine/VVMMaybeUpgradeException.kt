package com.cysadex.engine

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

/**
 * Carries only the upgrade-required message id, with no text or cause.
 */
class VVMMaybeUpgradeException : VVMException() {
  init {
    msgId = R.string.ERROR_UPGRADE_REQUIRED
  }
}
