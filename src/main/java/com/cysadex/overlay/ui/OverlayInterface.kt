package com.cysadex.overlay.ui

/**
 * Operations for showing, collapsing and destroying an overlay.
 */
interface OverlayInterface {
    fun collapse()
    fun isShown(): Boolean
    fun destroy()
    fun show()
}
