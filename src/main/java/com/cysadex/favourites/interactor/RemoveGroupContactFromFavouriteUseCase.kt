/*
 * Removes a group favourite by its id, with the repository work subscribed on the I/O scheduler.
 */
package com.cysadex.favourites.interactor

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

class RemoveGroupContactFromFavouriteUseCase : FavouriteUseCase() {
    fun execute(groupContactId: Long?): Completable {
        return favouriteRepository.removeGroupFavouriteById(groupContactId).subscribeOn(Schedulers.io())
    }
}
