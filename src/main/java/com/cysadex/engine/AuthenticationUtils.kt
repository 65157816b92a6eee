/*
 * Appends the device and application identification fields to a caller-supplied list of form
 * parameters. The client ID comes from Utils, the OS release from Build, and the version and
 * application ID from a BrandingUtils fetched through Koin.
 */
package com.cysadex.engine

import android.content.Context
import android.os.Build
import com.cysadex.common.BrandingUtils
import com.cysadex.common.Utils
import org.apache.http.message.BasicNameValuePair
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

object AuthenticationUtils : KoinComponent {
    @JvmStatic
    fun addBasicParams(
            context: EngineContextInterface,
            paramList: MutableList<BasicNameValuePair>
    ) {
        val utils: BrandingUtils = get()
        // The cast throws ClassCastException if the engine context passed in is not also an
        // Android Context.
        val c = context as Context
        paramList.add(BasicNameValuePair("computerID", Utils.getClientId(c)))
        paramList.add(BasicNameValuePair("platform", "Accession"))
        paramList.add(BasicNameValuePair("device", "Android"))
        paramList.add(BasicNameValuePair("deviceOS", Build.VERSION.RELEASE))
        paramList.add(
                BasicNameValuePair("ApplicationVersion", utils.getVersion())
        )
        paramList.add(
                BasicNameValuePair("ApplicationID", utils.getApplicationID())
        )
    }
}
