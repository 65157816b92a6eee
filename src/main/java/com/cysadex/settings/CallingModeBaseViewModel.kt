/*
 * Keeps the subscriber's calling mode and outgoing type in a LiveData for settings screens,
 * recomputing both from the account whenever the value is refreshed. The mailbox id is fixed at
 * construction, and getMailboxData requires the account to return data for it, throwing otherwise.
 */
package com.cysadex.settings

import android.content.ContentValues
import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.cysadex.call.OutgoingType
import com.cysadex.common.MailboxId
import com.cysadex.common.MaxViewModel
import com.cysadex.engine.AccountManagementInterface

open class CallingModeBaseViewModel(val context: Context, val account: AccountManagementInterface) : MaxViewModel() {

    data class CallingModeAndOutgoingType(
        val callingMode: CallingModeCosOption,
        val outgoingType: OutgoingType?
    )

    protected val mailboxId = MailboxId.get()

    /**
     * This is a getter, not a stored value: each access queries the account again.
     */
    protected val callingModeAndOutgoingType: CallingModeAndOutgoingType
        get() = CallingModeAndOutgoingType(CallingModeCosOption.getForSubscriber(account), account.outgoingType)

    val liveCallingModeAndOutgoingType = MutableLiveData<CallingModeAndOutgoingType>()

    init {
        liveCallingModeAndOutgoingType.value = callingModeAndOutgoingType
    }

    fun checkOutgoingTypeChanged() {
        liveCallingModeAndOutgoingType.value = callingModeAndOutgoingType
    }

    protected fun getMailboxData(): ContentValues = account.getMailboxData(mailboxId)!!
}
