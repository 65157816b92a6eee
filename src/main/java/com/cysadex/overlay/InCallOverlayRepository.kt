package com.cysadex.overlay

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap

import com.cysadex.contacts.ChatAddressUtils
import com.cysadex.contacts.ChatLookupUtils
import com.cysadex.contacts.ContactNumberUtils
import com.cysadex.global.App
import com.cysadex.im.frontend.IMHelper
import com.cysadex.log.Logger
import com.cysadex.overlay.ui.OverlayRowState
import com.cysadex.vm.exceptions.ContactNotFoundException

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class InCallOverlayRepository() : KoinComponent {
    private val log = Logger(InCallOverlayRepository::class.java)
    /**
     * A PublishSubject does not replay, so subscribers only see states set after they subscribe.
     */
    private val _upliftState = PublishSubject.create<NativeUpliftState>()
    val upliftState: Observable<NativeUpliftState> = _upliftState
    fun setUpliftState(state: NativeUpliftState) {
        _upliftState.onNext(state)
    }

    /**
     * Koin resolves these lazily on first use through the getters below.
     */
    private val chatAddressUtilsLazy = inject<ChatAddressUtils>()
    private val contactNumberUtilsLazy = inject<ContactNumberUtils>()
    private val chatLookupUtilsLazy = inject<ChatLookupUtils>()

    /*
     * We need get an IM address (like user@im.example) for the party to be able to uplift.
     * livePhoneNumber provides a number for the party.
     * liveImAddress transforms the phone number into an IM address.
     * liveIsImContact transforms the IM address into a boolean to indicate whether the party is a contact.
     */
    val livePhoneNumber = MutableLiveData<String?>()

    val liveNumberConnectedCalls: MutableLiveData<Int?> = MutableLiveData()

    /**
     * postValue delivers on the main thread later, so the first sign-in state may arrive after the
     * other sources.
     */
    private val liveIsSignedInToIm: MutableLiveData<Boolean>  = MutableLiveData<Boolean>().apply {
        postValue(isSignedInToIm())
    }

    private val liveImAddress:LiveData<String?> = livePhoneNumber.map { if (it != null) getImAddressFromPhoneNumber(it) else null }

    private val liveIsImContact: LiveData<Boolean> = liveImAddress.map { it != null }

    /*
     * The liveContactId field provides an ID from the contacts database, given
     * the phone number of the party, or 0 if no contact is found.
     */
    val liveContactId: LiveData<Long> = livePhoneNumber.map {if (it != null) getContactIdFromPhoneNumber(it) else 0L}

    /*
     * Provides the other party's name, looked up from their IM address.
     */
    val liveContactName = liveImAddress.map { if (it != null) getContactNameFromImAddress(it) else null }

    // Used to enable/disable the Meeting button
    val liveMeetingRowState = livePhoneNumber.switchMap { phoneNumber ->
        liveIsImContact.switchMap { isImContact ->
            liveNumberConnectedCalls.switchMap { numberConnectedCalls ->
                liveIsSignedInToIm.map { isSignedInToIm ->
                    when {
                        // The order sets priority: with no chat sign-in or two connected calls the
                        // row is disabled for that reason even when there is no number or no IM
                        // contact.
                        !isSignedInToIm -> OverlayRowState.DISABLED_NOT_SIGNED_INTO_CHAT
                        numberConnectedCalls != null && numberConnectedCalls == 2 -> OverlayRowState.DISABLED_NOT_AVAILABLE_IN_2_CALLS
                        phoneNumber.isNullOrEmpty() -> OverlayRowState.DISABLED_NOT_AVAILABLE_NO_NUMBER
                        !isImContact -> OverlayRowState.DISABLED_NOT_IM_CONTACT
                        else -> OverlayRowState.ENABLED
                    }
                }
            }
        }
    }

    // Used to enable/disable the Transfer button
    val liveTransferRowState = liveNumberConnectedCalls.map {
        when {
            // Transfer is enabled only with exactly two connected calls; a null count counts as
            // one call.
            it != null && it == 2 -> OverlayRowState.ENABLED
            else -> OverlayRowState.DISABLED_NOT_AVAILABLE_IN_1_CALL
        }
    }

    // Used to enable/disable the Chat button
    val liveChatRowState = liveMeetingRowState

    // Used to enable/disable the Favourites button
    val liveFavouritesRowState = liveNumberConnectedCalls.map {
        when {
            // Favourites is disabled only with exactly two connected calls; a null count leaves it
            // enabled.
            it == null || it != 2 -> OverlayRowState.ENABLED
            else -> OverlayRowState.DISABLED_NOT_AVAILABLE_IN_2_CALLS
        }
    }

    var isSpeakerphoneEnabledWhenUpliftStarted: Boolean = false

    private fun getImAddressFromPhoneNumber(phoneNumber:String): String? {
        val chatAddresses = chatLookupUtils.chatAddressesFromNumber(phoneNumber, true)
        log.i("Chat addresses: $chatAddresses")
        // Take the first list option
        val chatAddress = chatAddresses.firstOrNull()
        log.i("Chat address: $chatAddress from $phoneNumber")
        // Null when no chat address matched, which makes liveIsImContact false.
        return chatAddress
    }

    private fun getContactIdFromPhoneNumber(phoneNumber:String): Long {
        return try {
            contactNumberUtils.contactIdFromNumberOrE164(phoneNumber)
        } catch (ignore: ContactNotFoundException) {
            // 0 means "no contact", the same value used when the phone number is null.
            0
        }
    }

    private fun getContactNameFromImAddress(imAddress:String): String {
        val chatContact = chatAddressUtils.nameFromChatAddress(imAddress)
        return chatContact.name!!
    }

    /**
     * A null account interface reads as not allowed.
     */
    fun isCallTransferSupported() =
        (App.accountInterface?.isAttendedCallTransferAllowed() == true)

    fun isImSupported() =
        (App.accountInterface?.isIMAllowed() == true)

    fun isMeetingUpliftSupported() =
        isImSupported() && isMeetingSupported()

    private fun isMeetingSupported() =
        (App.accountInterface?.isMeetingAllowed() == true)

    private fun isSignedInToIm() =
        IMHelper.isEnabledAndSignedIn()

    fun refreshIsSignedInToIm() {
        log.i("Refresh isSignedInToIm value with latest value")
        // If this is posted several times before the main thread runs, only the last value is
        // delivered.
        liveIsSignedInToIm.postValue(isSignedInToIm())
    }

    private val chatAddressUtils: ChatAddressUtils
        get() = chatAddressUtilsLazy.value

    private val chatLookupUtils: ChatLookupUtils
        get() = chatLookupUtilsLazy.value

    private val contactNumberUtils: ContactNumberUtils
        get() = contactNumberUtilsLazy.value
}
