package com.cysadex.util.tinted

import android.content.Context
import android.util.AttributeSet

/**
 * Subclass of TintedImageView which tints any image passed to
 * it with `R.color.BRAND_ICON_TINT`.
 *
 * If the user does not wish to have their button tinted they may call
 * `resetColorFilter`.
 */
class TintedImageButton @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : TintedImageView(context, attrs, defStyleAttr)
