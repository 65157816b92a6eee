/*
 * Base for configuration indications that keeps the PIN/password sync flag. The flag is loaded
 * from Constants at construction, and each get overwrites both the field and the stored value.
 */
package com.cysadex.engine

import com.cysadex.common.Constants
import org.json.JSONObject

abstract class SIConfiguration(name: String, parameters: SIParameters) : ServiceIndication(name, parameters) {
    
    var syncPINAndPassword = Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.SyncPINAndPassword", false)

    override fun processGetData(data: JSONObject, objectIdentity: JSONObject?, lastObject: Boolean) {
        // If the field is absent, the flag is reset to false instead of keeping the stored value.
        syncPINAndPassword = data.optBoolean("SyncPINAndPassword", false)
        Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.SyncPINAndPassword", syncPINAndPassword)
    }

}
