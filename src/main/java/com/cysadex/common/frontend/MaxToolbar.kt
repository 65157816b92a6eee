/*
 * Toolbar that applies the toolbar_title text style in every constructor and tints any navigation
 * icon set by resource id. The tint uses BRAND_ICON_TINT_INVERT.
 */
package com.cysadex.common.frontend

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

class MaxToolbar : Toolbar {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    /**
     * Shared by all three constructors so XML-inflated and code-created toolbars get the same
     * title style.
     */
    private fun init() {
        setTitleTextAppearance(context, R.style.toolbar_title)
    }

    /**
     * Only this resource-id overload is tinted; icons passed as a Drawable bypass tintDrawable.
     */
    override fun setNavigationIcon(resId: Int) {
        // Tint the icon before setting it.
        super.setNavigationIcon(tintDrawable(resId))
    }

    private fun tintDrawable(resId: Int): Drawable {
        // Wrapping gives a drawable that DrawableCompat can tint on older platforms; a missing
        // resource throws at the !!.
        val drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, resId)!!)
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.BRAND_ICON_TINT_INVERT))
        return drawable
    }
}
