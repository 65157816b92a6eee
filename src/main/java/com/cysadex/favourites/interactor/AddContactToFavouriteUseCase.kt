/*
 * Adds a favourite through the repository, with the work subscribed on the RxJava I/O scheduler.
 */
package com.cysadex.favourites.interactor

import com.cysadex.favourites.db.model.Favourite
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

class AddContactToFavouriteUseCase : FavouriteUseCase() {
    fun execute(favourite: Favourite): Completable {
        // When the caller subscribes, subscribeOn moves that subscription onto Schedulers.io().
        return favouriteRepository.addFavourite(favourite).subscribeOn(Schedulers.io())
    }
}
