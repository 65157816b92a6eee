/*
 * Builds the ordered list of main-screen tabs from the TabEnum values that the account and
 * activity support, then turns those items into fragments and bottom-navigation entries.
 * generateItems checks every TabEnum, collects the supported ones into a set, and adds items in a
 * fixed order: contacts, the shared phone tab, chat, then meetings. The string ids in
 * MainScreenItemId link the steps: fragmentForItem switches on them to pick a fragment, and
 * getMainItemPositionFromTab searches them for a tab's name to find its position.
 * mapToBottomNavigationItems keeps list order, so an index in the item list is the same position
 * in the navigation bar.
 */
package com.cysadex.main.ui

import android.app.Activity

import androidx.fragment.app.Fragment

import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.cysadex.contacts.frontend.ContactsListFragment
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.global.frontend.TabEnum
import com.cysadex.im.frontend.IMChatSignInFragment
import com.cysadex.im.frontend.IMCurrentChatsFragment
import com.cysadex.im.frontend.IMHelper
import com.cysadex.log.Logger
import com.cysadex.main.phone.PhoneFragment
import com.cysadex.meeting.frontend.MeetingsFragment
import com.cysadex.vm.exceptions.AccountException

/**
 * Order matters here: index i in this list becomes position i in the bottom bar built by
 * mapToBottomNavigationItems.
 */
typealias MainScreenItems = List<MainScreenItem>

/**
 * Generates [MainScreenItem]s for the main screen
 */
object MainScreenItemsGenerator {

    // These ids are matched exactly in fragmentForItem and by substring in
    // getMainItemPositionFromTab, so changing a value affects both lookups.
    interface MainScreenItemId {
        companion object {
            const val CONTACTS = "CONTACTS"
            /**
             * One id covers three tabs, so a tab whose string form is PHONE, INBOX or CALLLOG
             * matches it as a substring.
             */
            const val PHONE = "PHONE_INBOX_FAXES_CALLLOG"
            const val CHAT = "CHAT"
            const val MEETINGS = "MEETINGS"
        }
    }

    private val log: Logger = Logger(MainScreenItemsGenerator::class.java)

    // Builds a new fragment on every call and returns null for unknown ids. The chat choice is
    // made at call time, so the same item gives the sign-in fragment until IM is enabled and
    // signed in.
    @JvmStatic
    fun fragmentForItem(item: MainScreenItem): Fragment? {
        return when (item.itemId) {
            MainScreenItemId.CONTACTS ->
                ContactsListFragment()
            MainScreenItemId.PHONE ->
                PhoneFragment.newInstance()
            MainScreenItemId.CHAT ->
                if (IMHelper.isEnabledAndSignedIn()) {
                    IMCurrentChatsFragment()
                } else {
                    IMChatSignInFragment()
                }
            MainScreenItemId.MEETINGS ->
                MeetingsFragment()
            else -> null
        }
    }

    /**
     * Generate a list of supported tabs based on services and device and create new MainScreenItems
     */
    @JvmStatic
    fun generateItems(account: AccountManagementInterface?, activity: Activity?): MainScreenItems {
        // Only membership is checked, so a set is enough; the order of the result comes from the
        // checks below, not from TabEnum order.
        val itemsToDisplay: MutableSet<TabEnum> = HashSet()
        for (tab in TabEnum.values()) {
            try {
                // account must be non-null, because the !! throws a NullPointerException that is
                // not caught here. An AccountException only drops that one tab.
                if (tab.isSupported(account!!, activity)) {
                    itemsToDisplay.add(tab)
                }
            } catch (e: AccountException) {
                // Shouldn't really happen
                continue
            }
        }
        val result: MutableList<MainScreenItem> = ArrayList()
        if (itemsToDisplay.contains(TabEnum.CONTACTS)) {
            result.add(MainScreenItem(MainScreenItemId.CONTACTS, TabEnum.CONTACTS.tabNameResId, TabEnum.CONTACTS.tabIconResId, TabEnum.CONTACTS))
        }
        // A supported PHONE adds nothing by itself; INBOX and CALLLOG pick the label. Both give
        // the PHONE label, only INBOX gives the INBOX label, only CALLLOG gives the CALLLOG label,
        // and neither leaves 0, which skips the tab.
        if (itemsToDisplay.contains(TabEnum.PHONE)) {
            // Phone, Inbox/Faxes and Call Log share one tab;
            // only add the tab if it should be visible as determined by the above check
            var tabNameResId = 0
            var tabIconResId = 0
            when {
                itemsToDisplay.contains(TabEnum.INBOX) -> {
                    if (itemsToDisplay.contains(TabEnum.CALLLOG)) {
                        log.i("Phone tab being drawn")
                        tabNameResId = TabEnum.PHONE.tabNameResId
                        tabIconResId = TabEnum.PHONE.tabIconResId
                    } else {
                        log.i("Voicemail tab being drawn")
                        tabNameResId = TabEnum.INBOX.tabNameResId
                        tabIconResId = TabEnum.INBOX.tabIconResId
                    }
                }
                itemsToDisplay.contains(TabEnum.CALLLOG) -> {
                    log.i("Call History tab being drawn")
                    tabNameResId = TabEnum.CALLLOG.tabNameResId
                    tabIconResId = TabEnum.CALLLOG.tabIconResId
                }
            }
            // 0 means no branch chose a label. Whichever label was chosen, the item keeps
            // TabEnum.PHONE as its tab.
            if (tabNameResId != 0) {
                result.add(MainScreenItem(MainScreenItemId.PHONE, tabNameResId, tabIconResId, TabEnum.PHONE))
            }
        }
        if (itemsToDisplay.contains(TabEnum.CHAT)) {
            result.add(MainScreenItem(MainScreenItemId.CHAT, TabEnum.CHAT.tabNameResId, TabEnum.CHAT.tabIconResId, TabEnum.CHAT))
        }
        if (itemsToDisplay.contains(TabEnum.MEETINGS)) {
            result.add(MainScreenItem(MainScreenItemId.MEETINGS, TabEnum.MEETINGS.tabNameResId, TabEnum.MEETINGS.tabIconResId, TabEnum.MEETINGS))
        }
        return result
    }

    @JvmStatic
    fun mapToBottomNavigationItems(items: MainScreenItems): List<AHBottomNavigationItem> {
        // Maps one to one and keeps order, so positions line up with the item list.
        return items.map { mapToBottomNavigationItem(it) }
    }

    // Every entry gets the same BRAND_ICON_TINT colour resource.
    fun mapToBottomNavigationItem(item: MainScreenItem): AHBottomNavigationItem {
        return AHBottomNavigationItem(
            item.titleResId,
            item.iconResId,
            R.color.BRAND_ICON_TINT
        )
    }

    /**
     * Finds an item in the list of MainScreenItems which corresponds to the passed-in Tab value
     *
     * @param tabToDisplay Tab to display
     * @param items        list of all items to display
     * @return position of the MainScreenItem that represents the passed in Tab value, or 0 if none does
     */
    @JvmStatic
    fun getMainItemPositionFromTab(tabToDisplay: TabEnum, items: MainScreenItems): Int {
        // Returns the first item whose id contains the tab's string form. For example, a tab that
        // prints as CALLLOG matches PHONE_INBOX_FAXES_CALLLOG at whatever index that item sits.
        for (i in items.indices) {
            if (items[i].itemId.contains(tabToDisplay.toString())) {
                return i
            }
        }
        // Also returned for an empty list, so 0 does not prove that a match exists.
        return 0
    }
}
