/*
 * Renames a group favourite found by its id. The repository's Completable is subscribed on the I/O
 * scheduler.
 */
package com.cysadex.favourites.interactor

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

class UpdateFavouriteGroupNameUseCase : FavouriteUseCase() {
    fun execute(groupContactId: Long?, groupName: String): Completable {
        return favouriteRepository.updateGroupContactName(groupContactId, groupName).subscribeOn(Schedulers.io())
    }
}
