package com.cysadex.favourites.db

import com.cysadex.favourites.db.model.Favourite

/**
 * The entity AppDatabase lists for its favourites table; rows are read and written as Favourite.
 */
typealias FavouriteModel = Favourite
