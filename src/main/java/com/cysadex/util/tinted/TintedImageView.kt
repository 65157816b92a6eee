/*
 * Tints the displayed image with one brand color in SRC_IN mode, both at construction from XML and
 * after each setImageResource call. The last resource id passed in is stored so resetColorFilter
 * can clear any filter and reapply the tint; an id of -1 skips tinting.
 */
package com.cysadex.util.tinted

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

/**
 * Subclass of AppCompatImageView which tints any image passed to
 * it with `R.color.BRAND_ICON_TINT`.
 *
 * If the user does not wish to have their button tinted they may call
 * `resetColorFilter`.
 */
open class TintedImageView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    private var resourceId: Int = 0

    init {
        setTinting(getSrcResIdFromAttrs(attrs))
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        setTinting(resId)
    }

    fun resetColorFilter() {
        clearColorFilter()
        setTinting(resourceId)
    }

    private fun setTinting(resId: Int) {
        resourceId = resId
        // -1 marks no known source, so no filter is set; the id is still stored first.
        if (resId == -1) return

        setColorFilter(ContextCompat.getColor(context, R.color.BRAND_ICON_TINT), PorterDuff.Mode.SRC_IN)
    }

    private fun getSrcResIdFromAttrs(attrs: AttributeSet?): Int {
        if (attrs == null) return -1

        val attrCount = attrs.attributeCount
        // Finds the first attribute whose name is src; for example, src at index 2 gives 2, and no
        // match gives -1.
        val attrIndex = (0 until attrCount).firstOrNull { attrs.getAttributeName(it) == ATTR_NAME_SRC } ?: -1

        return if (attrIndex != -1) attrs.getAttributeResourceValue(attrIndex, -1) else -1
    }

    companion object {
        private const val ATTR_NAME_SRC = "src"
    }
}
