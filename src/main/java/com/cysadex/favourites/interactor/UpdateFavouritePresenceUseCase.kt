/*
 * Sets the presence level of a favourite by jid. The repository's Completable passes through
 * without a subscribeOn.
 */
package com.cysadex.favourites.interactor

import io.reactivex.Completable

class UpdateFavouritePresenceUseCase : FavouriteUseCase() {
    fun execute(jid: String, presenceLevel: Int?): Completable {
        return favouriteRepository.updatePresence(jid, presenceLevel)
    }
}
