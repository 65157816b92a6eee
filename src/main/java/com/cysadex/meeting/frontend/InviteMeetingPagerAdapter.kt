/*
 * Backs the invite pager with fragments added by the caller, reporting a fixed two pages titled
 * from the owning activity's strings; only the visible fragment is resumed.
 */
package com.cysadex.meeting.frontend

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

class InviteMeetingPagerAdapter (fm: FragmentManager, private val activity: InviteMeetingParticipantsActivity) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    companion object {
        private const val NUM_OF_PAGES = 2
    }

    private val items = ArrayList <Fragment>()

    fun addItem(item: Fragment) {
        items.add(item)
    }

    /**
     * Pages map to fragments in the order they were added, so fewer than two additions makes this
     * lookup throw.
     */
    override fun getItem(position: Int): Fragment {
        return items[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> activity.getString(R.string.invite_im_contacts)
            1 -> activity.getString(R.string.share_meeting_url)
            else -> null
        }
    }

    override fun getCount(): Int {
        return NUM_OF_PAGES
    }
}
