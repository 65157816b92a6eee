/*
 * Looks up one group favourite by groupId. The Maybe may complete without a value when none is
 * found.
 */
package com.cysadex.favourites.interactor

import com.cysadex.favourites.db.model.Favourite
import io.reactivex.Maybe

class GetOneGroupFavouriteUseCase : FavouriteUseCase() {
    fun execute(groupId: Long?): Maybe<Favourite> = favouriteRepository.getGroupFavouriteById(groupId)
}
