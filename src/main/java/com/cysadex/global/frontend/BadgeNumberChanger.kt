package com.cysadex.global.frontend

/**
 * An interface for UI elements to implement if their screens offer a badge.
 * This is used by the app badging system to offer the highest badge count, to the
 * Android OS launcher.
 */

interface BadgeNumberChanger {

  /**
   * Provides an integer for what this screen would like the badge number to become presented as
   */
  val badgeCount: Int

}
