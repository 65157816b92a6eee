/*
 * Kick data whose callback property reads the mutable kickCallback field, with an optional
 * correlator.
 */
package com.cysadex.engine

data class RhinoRequestData(
    var kickCallback: KickData.KickCallback?,
    var correlator: String? = null
) : KickData {
    override val callback: KickData.KickCallback?
        get() { return kickCallback }
}
