/*
 * Backs a view pager with PhonePagerItem entries kept in insertion order. Each position indexes
 * that list directly for the fragment, title and item lookups, so an out-of-range position throws.
 */
package com.cysadex.main.phone

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Only the current page's fragment is moved to the resumed state.
 */
class PhoneFragmentPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val items: ArrayList<PhonePagerItem> = ArrayList()

    fun addItem(item:PhonePagerItem) {
        items.add(item)
    }

    fun getPhonePagerItem(position: Int): PhonePagerItem {
        return items[position]
    }

    override fun getItem(position: Int): Fragment {
        return items[position].fragment
    }

    override fun getCount() = items.size

    override fun getPageTitle(position: Int): CharSequence = items[position].tabTitle
}
