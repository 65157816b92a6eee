package com.cysadex.engine

import androidx.lifecycle.LiveData
import com.cysadex.engine.identity.AdditionalIdentityDao
import com.cysadex.engine.identity.AdditionalIdentityModel

/**
 * The MailboxRepository is the backing store for Mailbox data.
 */
class MailboxRepository(
    private val additionalIdentitiesDao: AdditionalIdentityDao
) {
    /**
     * Update all Identities in the database (pass an empty list to clear the database)
     */
    fun replaceIdentities(identities: Iterable<AdditionalIdentityModel>) {
        // Passing an empty iterable removes every stored identity.
        additionalIdentitiesDao.replaceIdentities(identities)
    }

    /**
     * Observers of the returned LiveData see the identity list again whenever it changes.
     */
    fun getLiveAllIdentities(): LiveData<List<AdditionalIdentityModel>> {
        return additionalIdentitiesDao.liveAllIdentities
    }
}
