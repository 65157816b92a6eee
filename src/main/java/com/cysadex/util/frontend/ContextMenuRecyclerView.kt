package com.cysadex.util.frontend

import android.content.Context
import android.util.AttributeSet
import android.view.ContextMenu
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/**
 * This class acts as a drop-in replacement for RecyclerView, enabling it to use Context Menus.
 *
 */
class ContextMenuRecyclerView : RecyclerView {
    // Constructors required to create the view
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    // The ContextMenuInfo for the selected item
    private var contextMenuInfo: ContextMenu.ContextMenuInfo? = null

    // Method to display a Context Menu for a selected view.
    override fun showContextMenuForChild(originalView: View): Boolean {
        // The original view is the view the user clicked on; the parent is the item's view
        val targetView = (originalView.parent as? ViewGroup)!!
        // Calculate the list position for the item the view represents
        val position = getChildAdapterPosition(targetView)
        // getChildAdapterPosition returns NO_POSITION (-1) when the view is not an attached item
        // or its position is pending, so no info is stored and no menu is shown.
        if (position >= 0) {
            val adapter = adapter
            val id = adapter!!.getItemId(position)
            // Store the selected item's info (position and id)
            contextMenuInfo = RecyclerContextMenuInfo(position, id)
            // Pass the targetView (not the original view) to the super method
            return super.showContextMenuForChild((originalView.parent as? ViewGroup)!!)
        }
        return false
    }

    /**
     * The framework reads this when building the menu, so listeners receive the
     * RecyclerContextMenuInfo stored by the last open; it is never cleared afterwards.
     */
    override fun getContextMenuInfo(): ContextMenu.ContextMenuInfo? {
        return contextMenuInfo
    }

    // Useful for cases where we want to display the context menu anchored to a particular view.
    // In these cases, showContextMenuForChild can't be used as we don't have the original view,
    // because the context menu is being opened in the OnClickListener of a menu or button item
    // that represents the item.
    fun openContextMenu(originalView: View) {
        // Calculate the list position for the item the view represents
        val position = getChildAdapterPosition(originalView)
        if (position >= 0) {
            val adapter = adapter
            val id = adapter!!.getItemId(position)
            // Store the selected item's info (position and id)
            contextMenuInfo = RecyclerContextMenuInfo(position, id)
        }
        // The menu is opened on this RecyclerView, so getContextMenuInfo above supplies the stored
        // item info.
        showContextMenu()
    }

    /**
     * This class will hold the info about the item for which the context menu was opened.
     *
     */
    data class RecyclerContextMenuInfo(var position: Int, var id: Long) : ContextMenu.ContextMenuInfo
}
