/*
 * Adds callback-number choices and outgoing-type changes to the calling-mode state kept by
 * CallingModeBaseViewModel. The choices are the phones decoded from mailbox data plus a final
 * always-ask entry, and the selection is stored in the mailbox as ctd_call_from using a shifted
 * encoding. Each setter writes to the mailbox through the account and then rebuilds its LiveData
 * by reading the account again, so observers see stored state rather than the requested value.
 */
package com.cysadex.settings

import android.content.ContentValues
import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.cysadex.call.OutgoingType
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.ctd.MyPhones
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.log.Logger
import com.cysadex.pps.SipStore

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class CallingModeAdvancedOptionsViewModel(context: Context, account: AccountManagementInterface) : CallingModeBaseViewModel(context, account), KoinComponent {

    companion object {
        private val log = Logger(CallingModeAdvancedOptionsViewModel::class.java)
    }

    val liveCallbackNumbers = MutableLiveData<CallbackNumbers>()

    init {
        liveCallbackNumbers.value = getCallbackNumbers()
    }

    data class CallbackNumbers(
        val items: List<String>,
        val selectedIndex: Int
    ) {
        /**
         * This is computed at construction, so a selectedIndex outside items throws here.
         */
        val selectedItem: String = items[selectedIndex]
        /**
         * This counts the phones only, since the last item is the always-ask entry.
         */
        val totalNumbers: Int = items.size - 1
    }

    fun checkForNewPhones() {
        liveCallbackNumbers.value = getCallbackNumbers()
    }

    private fun getCallbackNumbers(): CallbackNumbers {
        val values = getMailboxData()

        var selected = values.getAsInteger("ctd_call_from")
        val items = getMyPhonesItems()

        // A stored value of zero means "always ask", which is the last item;
        // a stored value n selects the phone at index n - 1.
        val max_arg = items.size - 1
        // With two phones, items has three entries and stored_args becomes [2, 0, 1]: stored 0
        // picks index 2 (always ask), stored 1 picks index 0, and stored 2 picks index 1. A stored
        // value above the phone count makes get throw.
        val stored_args = (0..max_arg - 1).toMutableList()
        stored_args.add(0, max_arg)

        selected = stored_args.get(selected)

        return CallbackNumbers(items, selectedIndex = selected)
    }

    /**
     * Return a list of phone strings describing the phones
     * available to the subscriber, plus an always-prompt entry.
     */
    private fun getMyPhonesItems(): List<String> {
        val stringItems = arrayListOf<String>()

        val always_ask = context.getString(R.string.settings_ctd_value_always_ask)

        val cpId = get<SipStore>().getCPUsername()
        val allEncodedPhones = getMailboxData().getAsString("ctd_source_numbers")
        val all_phones = MyPhones.getPhonesArray(context, allEncodedPhones, cpId)

        for (phone in all_phones) {
            stringItems.add(phone.getName())
        }

        stringItems.add(always_ask)

        return stringItems.toMutableList()
    }

    fun setOutgoingType(newOutgoingType: OutgoingType) {
        // This relies on the base class init having already set this value.
        val current = liveCallingModeAndOutgoingType.value!!
        val prevOutgoingType = current.outgoingType
        val prevOutgoingTypeStr = prevOutgoingType?.getFriendlyName(context)
        val newOutgoingTypeStr = newOutgoingType.getFriendlyName(context)

        log.user("Set Outgoing Type to '$newOutgoingTypeStr', was '$prevOutgoingTypeStr'")

        // Only a real change is written. The mailbox keeps the enum ordinal, and the live value is
        // then re-read from the account.
        if (newOutgoingType != prevOutgoingType) {
            val contentValues = ContentValues(2)
            contentValues.put("outgoing_type", newOutgoingType.ordinal)
            account.updateMailbox(contentValues)
            liveCallingModeAndOutgoingType.value = callingModeAndOutgoingType
        }
    }

    fun setDefaultCallbackNumberIndex(selectedIndex: Int) {
        // The phone at index n is stored as n + 1; the last item,
        // "always ask", is stored as zero.
        val items = getMyPhonesItems()
        val max_arg = items.size - 1

        // With two phones this gives [1, 2, 0], the inverse of the table in getCallbackNumbers:
        // index 2, always ask, is stored as 0.
        val stored_args = (1..max_arg).toMutableList()
        stored_args.add(0)

        val ctd_call_from = stored_args.get(selectedIndex)

        val contentValues = ContentValues(1)
        contentValues.put("ctd_call_from", ctd_call_from)
        account.updateMailbox(contentValues)

        account.reconcileCaches()

        // Re-reading after the write makes the published index reflect what the mailbox now holds.
        liveCallbackNumbers.value = getCallbackNumbers()
    }
}
