/*
 * Produces the call-manager configuration to POST. The SimpleICM comes from ICMHolder or, if that
 * is null, from ECMDataStorage. Missing numbers and ringers are filled with defaults written into
 * that object itself. The object is then serialized through fetchConfig using the contact groups.
 */
package com.cysadex.engine

import android.content.Context
import com.cysadex.callmanager.ECMDataStorage
import com.cysadex.callmanager.ICMHolder
import com.cysadex.callmanager.SimpleICM
import com.cysadex.log.Logger
import org.json.JSONException

class SISendICM(
    private val context: EngineContextInterface,
    private val siCos: SICos,
    private val contactGroups: SIContactGroups
) : ServiceIndicationToSend(DatatypesToSend.ICM) {

    /**
     * The request is treated as supported when the server reports either ECM or ICM as enabled.
     */
    override fun isSupportedByServer(): Boolean {
        return siCos.ecmEnabled || siCos.icmEnabled
    }

    override fun getInnerPostData(): String? {
        var simpleICM = ICMHolder.simpleICM ?:
            ECMDataStorage.retrieve(this.context as Context)
        if (simpleICM!!.mNumbers == null) {
            if (simpleICM!!.mForwardOnBusy || simpleICM!!.mForwardOnNoAnswer) {
                // Add an empty number when forwarding is on but no numbers are set.
                simpleICM!!.mNumbers = arrayOf(SimpleICM.SimpleICMPhoneNumber("", ""))
                simpleICM!!.mNumbers[0].mName = ""
            }
        }

        // Only applies when numbers exist but no ringers are set; the default rings just the first
        // number.
        if (simpleICM!!.mNumbers != null && simpleICM!!.mNormal.mRingers == null) {
            // Ring the first number for normal calls; the ringers are the same size as the numbers.
            val ringers = BooleanArray(simpleICM!!.mNumbers.size)
            ringers[0] = true
            simpleICM!!.mNormal.mRingers = ringers
        }

        // Stays null if fetchConfig throws; both exception types are logged and null is returned.
        var config: String? = null

        try {
            log.d("Sending ICM data: $simpleICM")
            config = simpleICM!!.fetchConfig(contactGroups)
            log.d("Sending ICM config: $config")
        } catch (e: JSONException) {
            log.e("JSONException fetching ECM ", e)
        } catch (e: SimpleICM.SimpleICMError) {
            log.e("SimpleICMError fetching ECM ", e)
        }

        return config
    }

    companion object {
        private val log = Logger(SISendICM::class.java)
    }
}
