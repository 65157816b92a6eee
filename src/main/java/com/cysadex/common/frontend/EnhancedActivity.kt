/*
 * Holds a flag that turns true when a context menu is created and false when it closes; only these
 * two callbacks change it, though any caller can read it.
 */
package com.cysadex.common.frontend

import android.view.ContextMenu
import android.view.Menu
import android.view.View

/**
 * Enhanced version of AnalysedActivity which tracks whether a context menu is showing.
 */
abstract class EnhancedActivity : AnalysedActivity() {

    var contextMenuShowing: Boolean = false
        private set

    override fun onContextMenuClosed(menu: Menu) {
        super.onContextMenuClosed(menu)
        contextMenuShowing = false
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // The flag is set after the super call, so it is still false while the base class builds
        // the menu.
        contextMenuShowing = true
    }
}
