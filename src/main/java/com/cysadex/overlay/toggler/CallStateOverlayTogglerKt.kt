/*
 * Provides one internal logger, tagged with CallStateOverlayToggler's class, which that class uses
 * for every log message.
 */
@file:JvmName("CallStateOverlayTogglerKt")

package com.cysadex.overlay.toggler

import com.cysadex.log.Logger

internal val log = Logger(CallStateOverlayToggler::class.java)
