package com.cysadex.overlay.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * The part of the expanded in-call overlay that holds the call state views. The overlay fades it
 * in as the last step of expanding and out as the first step of collapsing.
 */
class OverlayCallStateLayout : LinearLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
}
