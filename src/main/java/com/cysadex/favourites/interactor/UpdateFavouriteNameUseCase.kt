/*
 * Renames a contact favourite keyed by lookupUri, subscribing the repository work on the I/O
 * scheduler.
 */
package com.cysadex.favourites.interactor

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

class UpdateFavouriteNameUseCase : FavouriteUseCase() {
    fun execute(lookupUri: String, name: String): Completable {
        return favouriteRepository.updateContactName(lookupUri, name).subscribeOn(Schedulers.io())
    }
}
