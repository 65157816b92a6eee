/*
 * Turns the repository's live favourites into overlay UI models. Each emitted list is mapped item
 * by item: the number is formatted as E.164, initials are derived, the name may be shortened and
 * the presence level is converted. Dependencies are resolved lazily through Koin, but
 * liveFavouriteUiModels is built at construction, so the repository is resolved then.
 */
package com.cysadex.overlay

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.cysadex.common.PhoneNumbers
import com.cysadex.common.Utils
import com.cysadex.favourites.FavouriteRepository
import com.cysadex.favourites.db.model.Favourite
import com.cysadex.im.PresenceLevel
import com.cysadex.log.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.scope.Scope
import kotlin.text.Regex

class OverlayFavouritesViewModel : ViewModel(), KoinComponent {
    private val log = Logger(OverlayFavouritesViewModel::class.java)
    private val rootScope = getKoin()

    private val favouriteRepository: FavouriteRepository by lazy {
        rootScope.get()
    }

    private val phoneNumbers: PhoneNumbers by lazy {
        rootScope.get()
    }

    private val favouriteMapFn: (List<Favourite>) -> List<OverlayFavouriteUiModel> = { favourites ->
        favourites.map { favourite -> getUiModelForFavourite(favourite) }
    }

    private fun getUiModelForFavourite(favourite: Favourite): OverlayFavouriteUiModel {
        log.i("Build UI Model for $favourite")
        // A null phone number skips formatting and leaves the model's number null.
        val formattedNumber = favourite.phoneNumber?.let {
            phoneNumbers.formatNumberAsE164(it)
        }

        val initials = Utils.initialsFromName(favourite.name)
        // A null name becomes empty, which fails the letter check below and stays empty.
        val fullName = favourite.name ?: ""
        // Names starting with a letter are shortened to their first word
        val name = if (Regex("\\p{L}.*").matches(fullName)) {
            // For example, "Anna Maria Lopez" becomes "Anna", while "+44 Office" starts with '+'
            // and is kept whole.
            fullName.split(" ").firstOrNull() ?: fullName
        } else {
            fullName
        }
        val presence = PresenceLevel.fromLevel(favourite.presenceLevel)
        return OverlayFavouriteUiModel(formattedNumber, name, initials, presence, favourite.contactId)
    }

    /**
     * Transformations.map applies the mapping on the main thread each time the source emits, and
     * only while this LiveData is observed.
     */
    val liveFavouriteUiModels: LiveData<List<OverlayFavouriteUiModel>> =
        Transformations.map(favouriteRepository.liveFavourites, favouriteMapFn)

}
