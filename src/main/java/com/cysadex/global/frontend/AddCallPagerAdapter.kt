package com.cysadex.global.frontend

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.cysadex.util.frontend.SmartFragmentStatePagerAdapter

/**
 * Coming to Add Call screen, this is the adapter for the tabbed fragment view pager on the Add Call screen
 */
class AddCallPagerAdapter (fragmentManager: FragmentManager) : SmartFragmentStatePagerAdapter(fragmentManager) {

  /**
   * Positions 0, 1 and 2 map to the contacts, call log and dialer tabs. Any other position throws.
   */
  override fun getItem(position: Int): Fragment {
    return when (position) {
      0 -> TabEnum.CONTACTS.getFragment()
      1 -> TabEnum.CALLLOG.getFragment()
      2 -> TabEnum.DIALER.getFragment()
      else -> throw IllegalStateException("Should never hit this")
    }
  }

  /**
   * NUM_OF_ITEMS must equal the number of positions getItem handles, or the pager will ask for a
   * tab that throws.
   */
  override fun getCount(): Int {
    return NUM_OF_ITEMS
  }

  companion object {
    // We can add more items to this if we get more tab screens
    private const val NUM_OF_ITEMS = 3
  }

}
