/*
 * Clears every favourite in a fire-and-forget call subscribed on the I/O scheduler.
 */
package com.cysadex.favourites.interactor

import io.reactivex.schedulers.Schedulers

class DeleteAllFavouritesUseCase : FavouriteUseCase() {
    fun execute() {
        // The Disposable is dropped, so callers cannot cancel this or see when it completes.
        // Because no onError is given, an error goes to RxJavaPlugins' handler.
        favouriteRepository.deleteAll().subscribeOn(Schedulers.io()).subscribe()
    }
}
