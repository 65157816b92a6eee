/*
 * Converts the SubscriberFMFMRules indication into an array of FMFMRule objects held in rules,
 * then calls maybeSendCallManagerChangedAction with lastObject. Each call replaces the whole
 * array.
 */
package com.cysadex.engine

import com.cysadex.callmanager.FMFMRule
import com.cysadex.log.Logger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Get FMFM rules from SubscriberFMFMRules
 */
class SISubscriberFMFMRules(parameters: SIParameters) :
        ServiceIndication("SubscriberFMFMRules", parameters) {
    var rules: Array<FMFMRule> = arrayOf()
        private set

    override fun processGetData(data: JSONObject, objectIdentity: JSONObject?, lastObject: Boolean) {

        // If the data is empty, no rules were sent, so use an empty set
        val ruleSet = data.optJSONArray("Rule") ?: if ("{}" == data.toString()) JSONArray() else null

        // Both an absent and an empty Rule array end with an empty rules array. The "{}" check
        // only decides whether the count is logged.
        if (ruleSet != null) {
            log.d("User has ${ruleSet.length()} FMFM rules defined")
            rules = (0 until ruleSet.length()).map { i ->
                val rule = ruleSet.getJSONObject(i)
                // Rules of type "Alert this subscriber" get a null destination; other rules take
                // NumberToRing, which is empty if missing. Order and RingingTimeout default to 0.
                val destination = if ("Alert this subscriber" == rule.optString("RuleType")) null
                else rule.optString("NumberToRing")
                FMFMRule(rule.optInt("Order", 0),
                        destination,
                        rule.optInt("RingingTimeout", 0))
            }.toTypedArray()
        } else {
            rules = arrayOf()
        }
        maybeSendCallManagerChangedAction(lastObject)
    }

    companion object {
        private val log = Logger(SISubscriberFMFMRules::class.java)
    }
}
