/*
 * Changes the jid stored for a contact favourite. The repository's Completable is returned as is,
 * with no scheduler added.
 */
package com.cysadex.favourites.interactor

import io.reactivex.Completable

class UpdateFavouriteJidUseCase : FavouriteUseCase() {
    fun execute(lookupUri: String, jid: String?): Completable {
        return favouriteRepository.updateJid(lookupUri, jid)
    }
}
