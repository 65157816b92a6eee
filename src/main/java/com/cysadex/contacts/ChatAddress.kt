/*
 * Constants for the custom contacts data row that holds a chat address, stored under the Email
 * DATA column name.
 */
package com.cysadex.contacts

import android.provider.ContactsContract

interface ChatAddress {
    companion object {
        const val CONTENT_ITEM_TYPE = "vnd.com.cysadex.accession.android/im"
        const val CHAT_ADDRESS =  ContactsContract.CommonDataKinds.Email.DATA
    }
}
