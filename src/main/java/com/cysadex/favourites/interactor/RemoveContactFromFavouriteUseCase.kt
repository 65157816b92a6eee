/*
 * Removes a contact favourite by lookupUri, subscribing the repository's Completable on the I/O
 * scheduler.
 */
package com.cysadex.favourites.interactor

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

class RemoveContactFromFavouriteUseCase : FavouriteUseCase() {
    fun execute(lookupUri: String): Completable {
        return favouriteRepository.removeFavouriteByLookupUri(lookupUri).subscribeOn(Schedulers.io())
    }
}
