package com.cysadex.engine

import org.json.JSONObject

class SISession(params: SIParameters) : ServiceIndication("Session", params) {

    private var userType: String? = null

    override fun processGetData(data: JSONObject, objectIdentity: JSONObject?, lastObject: Boolean) {
        // getString throws JSONException when UserType is absent.
        userType = data.getString("UserType")
    }

    /**
     * Did the session info indicate that the user is a bgLine user?
     */
    fun isBgLine(): Boolean {
        // The comparison is exact and case-sensitive, and it is false before any data has been
        // processed.
        return "bgLine" == userType
    }
}
