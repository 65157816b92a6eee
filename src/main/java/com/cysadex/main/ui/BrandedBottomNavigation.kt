package com.cysadex.main.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

/**
 * A subclass of AHBottomNavigation which applies our brand colours and can lock the text of all
 * tab bar items to the inactive item colour.
 */
class BrandedBottomNavigation : AHBottomNavigation {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * Shared by all three constructors, so the brand colours and title state apply however the
     * view is created.
     */
    private fun init() {
        // Setting a sensible default title state.
        setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW)

        setNotificationBackgroundColor(ContextCompat.getColor(context, R.color.TAB_NOTIFY_COLOR))
        setDefaultBackgroundColor(ContextCompat.getColor(context, R.color.BRAND_TAB_BAR_BACKGROUND_COLOR))
        accentColor = ContextCompat.getColor(context, R.color.BRAND_TAB_BAR_ACTIVE_ITEM_COLOR)
        inactiveColor = ContextCompat.getColor(context, R.color.BRAND_TAB_BAR_INACTIVE_ITEM_COLOR)

        // If the brand asks for it, reset every item's text to the inactive colour on each layout.
        if (context.resources.getBoolean(R.bool.BRAND_LOCK_TAB_BAR_ITEM_TEXT_COLOR)) {
            // Runs after every layout pass, so each title, the selected one included, is set back
            // to the inactive colour whenever the bar lays out again.
            addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> setAllTextColorToInactiveItemColor() }
        }
    }

    private fun setAllTextColorToInactiveItemColor() {
        var position = 0
        while (true) {
            // Walks positions from 0 until getViewAtPosition returns null, which ends the loop;
            // with no items nothing is changed.
            val view = getViewAtPosition(position++) ?: return
            val textView: TextView = view.findViewById(R.id.bottom_navigation_item_title)
            textView.setTextColor(inactiveColor)
        }
    }
}
