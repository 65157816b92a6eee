/*
 * Mutable kick payload for a BYOD prepare request; callback forwards kickCallback.
 */
package com.cysadex.engine

data class ByodPrepareData(
    var kickCallback: KickData.KickCallback?,
    var destination: String?
) : KickData {
    override val callback: KickData.KickCallback? get() = kickCallback
}
