/*
 * Abstract store for additional identities: subclasses supply insert, delete-all and an observable
 * list, and replacement combines the first two.
 */
package com.cysadex.engine.identity

import androidx.lifecycle.LiveData

abstract class AdditionalIdentityDao {
    /**
     * Deleting before inserting leaves only the given identities stored; an empty iterable leaves
     * none.
     */
    open fun replaceIdentities(identities: Iterable<AdditionalIdentityModel>) {
        deleteAllIdentities()
        addIdentities(identities)
    }

    abstract fun addIdentities(identities: Iterable<AdditionalIdentityModel>)

    abstract fun deleteAllIdentities()

    abstract val liveAllIdentities: LiveData<List<AdditionalIdentityModel>>
}
