package com.cysadex.util.frontend

import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager.OnPageChangeListener whose methods all do nothing, so a subclass overrides only the
 * ones it needs.
 *
 * @see ViewPager.OnPageChangeListener
 */
open class EmptyOnPageChangeListener : ViewPager.OnPageChangeListener {

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }
}
