/*
 * Walks a view tree depth-first, clearing background drawables and, on ImageViews, image
 * drawables, with children cleared before their parent and every exception silently swallowed.
 */
package com.cysadex.util.frontend

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

/**
 * Utilities for nulling out the Drawables of Views.
 */
object DrawableClearingUtils {
    /**
     * Paranoid recursive setting of Views' background Drawables.
     */
    fun nullViewDrawablesRecursive(view: View?) {
        if (view != null) {
            try {
                // A view that is not a ViewGroup makes this cast null and !! throw; the empty
                // catch absorbs it, so leaf views still reach nullViewDrawable below.
                val viewGroup = (view as? ViewGroup)!!
                val childCount = viewGroup.childCount
                for (index in 0 until childCount) {
                    val child = viewGroup.getChildAt(index)
                    nullViewDrawablesRecursive(child)
                }
            } catch (e: Exception) {
            }

            nullViewDrawable(view)
        }
    }

    /**
     * Paranoid setting of Views' background Drawable.
     */
    private fun nullViewDrawable(view: View) {
        try {
            view.setBackgroundDrawable(null)
        } catch (e: Exception) {
        }
        try {
            // Non-ImageViews throw here and skip the rest of this block.
            val imageView = (view as? ImageView)!!
            imageView.setImageDrawable(null)
            imageView.setBackgroundDrawable(null)
        } catch (e: Exception) {
        }
    }
}
