/*
 * Fetches all favourites once as a Single. No scheduler is applied here, so the caller chooses
 * one.
 */
package com.cysadex.favourites.interactor

import com.cysadex.favourites.db.model.Favourite
import io.reactivex.Single

class GetFavouritesSingleUseCase : FavouriteUseCase() {
    fun execute(): Single<List<Favourite>> = favouriteRepository.getFavourites()
}
