/*
 * Adapter over a growable item list that builds each page's fragment from its item on demand.
 */
package com.cysadex.main.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.cysadex.util.frontend.SmartFragmentStatePagerAdapter

class MainFragmentPagerAdapter(fragmentManager: FragmentManager) : SmartFragmentStatePagerAdapter(fragmentManager) {
    val items: MutableList<MainScreenItem> = ArrayList()
    override fun getItem(position: Int): Fragment {
        val fragment = MainScreenItemsGenerator.fragmentForItem(items[position])
        // Throws if the generator returns no fragment for the item.
        return fragment!!
    }

    fun getMainScreenItem(position: Int): MainScreenItem? {
        // Returns null only when empty; an out-of-range position on a non-empty list still throws.
        return if (items.isEmpty()) null else items[position]
    }

    override fun getCount(): Int {
        return items.size
    }

    fun addItems(items: List<MainScreenItem>) {
        this.items.addAll(items)
    }

}
