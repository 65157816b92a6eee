/*
 * Builds and posts a BYOD registration request. buildBody reads the stored SIM number, derives its
 * region code through PhoneNumbers and adds the branded service provider name. postBody sends the
 * body through the session's postSIBody with a null request handler class, and the item carries no
 * kick data.
 */
package com.cysadex.engine

import com.cysadex.common.BrandingUtils
import com.cysadex.common.Constants
import com.cysadex.common.PhoneNumbers
import java.util.EnumSet

/**
 * The WorkItem associated with a BYOD registration request.
 */
class ByodRegisterWorkItem(parameters: WorkItemParameters, name: String, flag: Long) :
        SentinelWorkItem(parameters, name, flag) {

    private val rootScope = getKoin()
    /**
     * Both helpers are resolved from the Koin root lazily, on first use, which only happens inside
     * buildBody.
     */
    private val brandingUtils: BrandingUtils by lazy { rootScope.get<BrandingUtils>() }
    private val phoneNumbers: PhoneNumbers by lazy { rootScope.get<PhoneNumbers>() }

    override fun buildBody(): String {
        val simNumber =  Constants.getString("off net sim number", "")
        val country = phoneNumbers.getRegionCodeForE164Number(simNumber)
        val brand = brandingUtils.serviceProviderName

        // For example, if the SIM number is +447700900123 and its region code comes back as GB,
        // with brand Brand, the body is {sim_id: "+447700900123", country_code: "GB",
        // service_provider: "Brand"}.
        return """{sim_id: "$simNumber", country_code: "$country", service_provider: "$brand"}"""
    }
    override val requestHandlerClass = null
    public override val data: KickData? = null
    override val pathSuffix = "sub-registration"

    override fun postBody(body: String, path: String) {
        mailboxSyncThread.session.postSIBody(
                body,
                mailboxSyncThread.httpClient,
                path,
                false,
                requestHandlerClass
        )
    }

    override fun getCategories(): EnumSet<WorkItemCategories> = EnumSet.of(WorkItemCategories.SETTINGS)
}
