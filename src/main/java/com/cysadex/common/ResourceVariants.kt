package com.cysadex.common

import android.util.SparseIntArray

import androidx.annotation.StringRes

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

/**
 * Utility class that can be used to look up another value to use from a given string resource ID.
 *
 * The variants in use are set by one of the initialize methods and removed by [clearResourceVariants].
 * Where no variant is registered for a resource ID, the ID itself is used.
 */
object ResourceVariants {
    // Optimised sparse array implementation for a mapping from int -> int
    private var variants: SparseIntArray? = null

    @JvmStatic
    fun clearResourceVariants() {
        variants = null
    }

    @JvmStatic
    fun initializeResourceVariantsForSMSAndMMS() {
        // Each initialize call replaces the whole mapping rather than merging into it, so only the
        // most recently initialized set of variants applies.
        variants = SparseIntArray().apply {
            put(R.string.settings_im_settings_header, R.string.settings_im_settings_header_SMS)
            put(R.string.chats_title, R.string.chats_title_SMS)
            put(R.string.notification_title_chat_multiple, R.string.notification_title_chat_multiple_SMS)
            put(R.string.im_unable_to_contact_server, R.string.im_unable_to_contact_server_SMS)
            put(R.string.menu_export_chat_history, R.string.menu_export_chat_history_SMS)
            put(R.string.chat_export_email_subject, R.string.chat_export_email_subject_SMS)
        }
    }

    @JvmStatic
    fun initializeResourceVariantsForIntegratedSms() {
        variants = SparseIntArray().apply {
            put(R.string.chat_submit_button, R.string.chat_submit_button_IM_WITH_SMS)
            put(R.string.menu_sign_out_of_chat, R.string.menu_sign_out_of_chat_IM_WITH_SMS)
            put(R.string.tutorial_im_title, R.string.tutorial_im_title_IM_WITH_SMS)
            put(R.string.tutorial_im_intro, R.string.tutorial_im_intro_IM_WITH_SMS)
            put(R.string.you_have_no_im_contacts, R.string.you_have_no_im_contacts_IM_WITH_SMS)
        }
    }

    @JvmStatic
    fun get(@StringRes resId: Int): Int {
        // SparseIntArray.get returns 0 for a missing key, and 0 is never a valid resource ID, so 0
        // means "no variant" and resId is returned. resId is also returned when the variants are
        // cleared or were never initialized.
        return variants?.get(resId)?.takeIf { value -> value != 0 } ?: resId
    }
}
