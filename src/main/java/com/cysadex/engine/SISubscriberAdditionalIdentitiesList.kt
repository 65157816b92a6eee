/*
 * Parses the additional-identity service indication and hands the result to the mailbox
 * repository, which replaces the identities it held. processGetData turns the AdditionalIdentity
 * array into AdditionalIdentityModel objects. The repository is resolved lazily through Koin the
 * first time it is used.
 */
package com.cysadex.engine

import com.cysadex.engine.identity.AdditionalIdentityModel
import com.cysadex.log.Logger
import org.json.JSONObject
import org.koin.core.component.KoinComponent

/**
 * Get additional identities from Meta_Subscriber_AdditionalIdentitiesList
 */
class SISubscriberAdditionalIdentitiesList(parameters: SIParameters) :
        ServiceIndication("Meta_Subscriber_AdditionalIdentitiesList", parameters),
        KoinComponent {

    private val mailboxRepository: MailboxRepository by getKoin().inject()

    override fun processGetData(data: JSONObject, objectIdentity: JSONObject?, lastObject: Boolean) {
        log.d("Received: $data")

        // A missing AdditionalIdentity array yields an empty list, so replaceIdentities is still
        // called, with no entries. An entry that lacks Identity makes getString throw.
        val identityList = data.optJSONArray("AdditionalIdentity")?.let {
            (0 until it.length()).map { index ->
                val identity = it.getJSONObject(index)
                AdditionalIdentityModel(identity.getString("Identity"))
            }
        } ?: emptyList()

        log.d("Identities to store: $identityList")

        mailboxRepository.replaceIdentities(identityList)
    }

    override fun specificVersion(): String {
        return "9.5.20"
    }

    companion object {
        private val log = Logger(SISubscriberAdditionalIdentitiesList::class.java)
    }
}
