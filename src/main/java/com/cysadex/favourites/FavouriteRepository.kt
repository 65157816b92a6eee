/*
 * Wraps FavouriteDao in RxJava types, so callers read favourites as LiveData, Single, Flowable or
 * Maybe and run changes as Completable. The full-list reads are subscribed on the io scheduler.
 * Each write is deferred inside fromCallable, so nothing reaches the database until the caller
 * subscribes, and it then runs on the subscriber's thread. Presence and jid updates look up the
 * matching row first and write only when one is found.
 */
package com.cysadex.favourites

import androidx.lifecycle.LiveData

import com.cysadex.favourites.db.FavouriteDao
import com.cysadex.favourites.db.model.Favourite
import com.cysadex.log.Logger

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class FavouriteRepository(
    private val favouriteDao: FavouriteDao
) {
  val liveFavourites: LiveData<List<Favourite>> =
      favouriteDao.getLiveFavourites()

  fun getFavourites(): Single<List<Favourite>> {
    // Subscribing on io keeps the DAO query off the caller's thread; observeFavourites does the
    // same for the ongoing stream.
    return favouriteDao.getAll().subscribeOn(Schedulers.io())
  }

  fun observeFavourites(): Flowable<List<Favourite>> {
    return favouriteDao.observeAll().subscribeOn(Schedulers.io())
  }

  fun addFavourite(favourite: Favourite): Completable {
      // This log runs when the Completable is built, even if it is never subscribed; the insert
      // itself runs only on subscription.
      log.i("Add favourite " + favourite.name + " URI " + favourite.lookupUri)
    return Completable.fromCallable {
      favouriteDao.insertOne(favourite)
      // Completable.fromCallable ignores the returned value, so this null, and the jid returned by
      // the private helpers, carry no meaning.
      null
    }
  }

  fun removeFavouriteByLookupUri(lookupUri: String): Completable {
    log.i("Remove favourite $lookupUri")
    return Completable.fromCallable {
      favouriteDao.deleteByLookupUri(lookupUri)
      null
    }
  }

  fun removeGroupFavouriteById(groupId: Long?): Completable {
    log.i("Remove group favourite $groupId")
    return Completable.fromCallable {
      favouriteDao.deleteGroupbyId(groupId)
      null
    }
  }

  fun getFavouriteByLookupUri(lookupUri: String): Maybe<Favourite> {
      return favouriteDao.getByLookupUri(lookupUri)
  }

  fun getGroupFavouriteById(groupId: Long?): Maybe<Favourite> {
    return favouriteDao.getGroupContactById(groupId)
  }

  fun updatePresence(jid: String, presence: Int?): Completable {
    // If no favourite has this jid, the Maybe completes empty, flatMapCompletable completes
    // without calling updateDatabase, and nothing is written.
    return favouriteDao.getByJid(jid)
        .flatMapCompletable {
          updateDatabase(jid, presence)
        }
  }

  fun updateJid(lookupUri: String, jid: String?): Completable {
    // This uses the same guard as updatePresence: the jid is written only when a favourite with
    // this lookupUri exists.
    return favouriteDao.getByLookupUri(lookupUri)
        .flatMapCompletable {
          updateJidInDatabase(lookupUri, jid)
        }
  }

  fun updateContactName(lookupUri: String, name: String): Completable {
    log.i("Updating favourite contact name of $lookupUri to $name")
    return Completable.fromCallable {
      favouriteDao.updateDisplayName(name, lookupUri)
      null
    }
  }

  fun updateGroupContactName(groupContactId: Long?, groupName: String): Completable {
    log.i("Updating favourite group contact name of $groupContactId to $groupName")
    return Completable.fromCallable {
      favouriteDao.updateGroupName(groupName, groupContactId)
      null
    }
  }

  fun deleteAll(): Completable {
      log.i("Delete all contacts from favourites")
    return Completable.fromCallable {
      favouriteDao.deleteAll()
      null
    }
  }

  private fun updateDatabase(
      jid: String,
      presenceLevel: Int?
  ): Completable {
    return Completable.fromCallable {
      favouriteDao.updatePresence(presenceLevel, jid)
      jid
    }
  }

  private fun updateJidInDatabase(
      lookupUri: String,
      jid: String?
  ): Completable {
    return Completable.fromCallable {
      favouriteDao.updateJid(lookupUri, jid)
      jid
    }
  }

  companion object {
      private val log = Logger(FavouriteRepository::class.java)

  }
}
