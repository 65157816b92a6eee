/*
 * Builds a JSON delete request with "_Action":"delete" and a "Contact" array that holds one
 * {"UID":...} object per contact in list order. getContacts hands back the same list that was
 * passed to the constructor.
 */
package com.cysadex.engine

import com.cysadex.contacts.CPContact
import com.cysadex.log.Logger
import org.json.JSONObject

/**
 * Sender class to DELETE contacts.
 *
 * @param deletedContacts The contact or contacts to delete.
 */
class SISendDeletedContacts constructor(private val deletedContacts: ArrayList<CPContact>) : SISendContacts() {

    override fun getContacts(): ArrayList<CPContact> {
        return deletedContacts
    }

    @Throws(VVMException::class)
    override fun getInnerPostData(): String? {
        log.d("getInnerPostData")
        val sb = StringBuilder()
        sb.append("{\"_Action\":\"delete\",\"").append("Contact").append("\":[")

        for (contact in deletedContacts) {
            sb.append("{\"UID\":")
            sb.append(JSONObject.quote(contact.uid))
            sb.append("},")
        }

        // Drops the comma after the last entry; an empty list has none and yields
        // {"_Action":"delete","Contact":[]}.
        if (deletedContacts.isNotEmpty()) sb.setLength(sb.length - 1)
        sb.append("]}")

        val data = sb.toString()
        log.w("delete data: $data")
        return data
    }

    companion object {
        private val log = Logger(SISendDeletedContacts::class.java)
    }
}
