/*
 * Looks up one favourite by lookupUri. The Maybe may complete without a value when none is found.
 */
package com.cysadex.favourites.interactor

import com.cysadex.favourites.db.model.Favourite
import io.reactivex.Maybe

class GetOneFavouriteUseCase : FavouriteUseCase() {
    fun execute(lookupUri: String): Maybe<Favourite> = favouriteRepository.getFavouriteByLookupUri(lookupUri)
}
