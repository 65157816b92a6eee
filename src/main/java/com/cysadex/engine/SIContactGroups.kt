package com.cysadex.engine

import com.cysadex.log.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * SI for the subscriber's contact groups, which the ICM rules refer to by group ID. Each group
 * object carries its ID ("Id", plain or wrapped as {"_": id}) and its "ServiceTags", whose first
 * entry marks groups such as the ECM VIP and unwanted callers.
 */
class SIContactGroups(parameters: SIParameters) :
    ServiceIndication("Meta_Subscriber_MetaSphere_ContactGroups", parameters) {

    // The groups from the last response; empty until the first one arrives.
    @Volatile
    private var groups = JSONArray()

    override fun useOriginalProtocol(): Boolean {
        return true
    }

    @Throws(JSONException::class)
    override fun processGetData(data: JSONObject, objectIdentity: JSONObject?, lastObject: Boolean) {
        val newGroups = data.optJSONArray("ContactGroup") ?: JSONArray()
        log.d("Retrieved ${newGroups.length()} contact groups")
        groups = newGroups
        maybeSendCallManagerChangedAction(lastObject)
    }

    /**
     * @return the group with the given ID, or null if there is none.
     */
    fun findGroupFromId(id: String?): JSONObject? {
        val current = groups
        for (i in 0 until current.length()) {
            val group = current.optJSONObject(i)
            if (group != null && id != null && id == getGroupId(group)) {
                return group
            }
        }
        log.d("No contact group with ID $id")
        return null
    }

    /**
     * @return the ID of the first group whose first service tag is the given tag, or null if there
     * is none.
     */
    fun findGroupIdByTag(tag: String): String? {
        val current = groups
        for (i in 0 until current.length()) {
            val group = current.optJSONObject(i) ?: continue
            val tags = group.optJSONArray("ServiceTags")
            if (tags != null && tag == tags.optString(0)) {
                return getGroupId(group)
            }
        }
        log.w("No contact group with tag $tag")
        return null
    }

    private fun getGroupId(group: JSONObject): String? {
        val wrapped = group.optJSONObject("Id")
        return if (wrapped != null) wrapped.optString("_", null) else group.optString("Id", null)
    }

    companion object {
        private val log = Logger(SIContactGroups::class.java)
    }
}
