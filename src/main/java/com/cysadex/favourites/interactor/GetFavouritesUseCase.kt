/*
 * Exposes all favourites as a Flowable stream, leaving scheduling to the caller.
 */
package com.cysadex.favourites.interactor

import com.cysadex.favourites.db.model.Favourite
import io.reactivex.Flowable

class GetFavouritesUseCase : FavouriteUseCase() {
    fun execute(): Flowable<List<Favourite>> = favouriteRepository.observeFavourites()
}
