/*
 * Receives the index of the newly selected page.
 */
package com.cysadex.common.frontend

interface PageIndicator {
    fun onSelectedPageChanged(position: Int)
}
