package com.cysadex.util.frontend

import android.util.SparseArray
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * An Adapter for fragments inside a ViewPager that provides a way to lookup a fragment by its
 * class without handling the scanning yourself. Internally, this is a hack that
 * exploits the contract of {FragmentStatePagerAdapter} that calls {instantiateItem} to provide
 * the fragment to display at a specified position and the call to {destroyItem} to release it.
 */
abstract class SmartFragmentStatePagerAdapter(fragmentManager: FragmentManager) :
        FragmentStatePagerAdapter(fragmentManager) {
    // Sparse array to keep track of registered fragments in memory, keyed by position.
    private val registeredFragments = SparseArray<Fragment>()

    // Register the fragment when the item is instantiated. This is called each time
    // a new fragment is placed inside the ViewPager.
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // super may hand back a fragment restored by the FragmentManager rather than a new one
        // from getItem; registering here covers both.
        val fragment = super.instantiateItem(container, position) as Fragment
        registeredFragments.put(position, fragment)
        return fragment
    }

    // Unregister when the item is inactive. This is called when a fragment is swiped
    // out of the ViewPager.
    override fun destroyItem(container: ViewGroup, position: Int, newObject: Any) {
        // Removed before the fragment is torn down, so getFragment stops returning it from this
        // point.
        registeredFragments.remove(position)
        super.destroyItem(container, position, newObject)
    }

    // Since SparseArray does not implement iterable no standard <Collection>.find() works,
    // so a simple for loop is used.

    /**
     * Lookup the fragment implementation of a particular class
     *
     * @param T the type of the fragment we wish to return
     * @param fragmentClass the Class object corresponding the type which T can be cast
     * @return the fragment of the specified type or null if no such fragment exists
     */
    fun <T : Fragment> getFragment(fragmentClass: Class<T>): T? {
        // Only fragments currently instantiated (the current page and its offscreen neighbours)
        // are found; others give null even if the adapter has that class.
        val numFragments = registeredFragments.size()
        for (i in 0 until numFragments) {
            val fragment = registeredFragments.valueAt(i)
            // SparseArray keeps keys in ascending order, so if several pages share a class the
            // lowest position wins.
            if (fragmentClass.isInstance(fragment)) {
                // isInstance has already matched T, so this unchecked cast cannot fail.
                return fragment as T
            }
        }
        return null
    }
}
