/*
 * Base class that gives each favourites use case a repository resolved through Koin.
 */
package com.cysadex.favourites.interactor

import com.cysadex.favourites.FavouriteRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

abstract class FavouriteUseCase : KoinComponent {
    /**
     * Resolved lazily on first access, so a missing Koin definition fails there, not when the
     * class is constructed.
     */
    protected val favouriteRepository: FavouriteRepository by inject()
}
