/*
 * Declares the Room queries behind favourites storage. Reads come back as a Single, Flowable,
 * LiveData or Maybe. Inserts, updates and deletes are plain blocking calls that run on whichever
 * thread calls them. Contact rows are matched by lookupUri, presence by jid, and group rows by
 * groupId.
 */
package com.cysadex.favourites.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query
import com.cysadex.favourites.db.model.Favourite
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

@Dao
interface FavouriteDao {
    // Get Methods
    @Query("SELECT * FROM Favourites")
    fun getAll(): Single<List<Favourite>>

    /**
     * Unlike getAll, which emits once, this re-emits the whole list each time the Favourites table
     * changes.
     */
    @Query("SELECT * FROM Favourites")
    fun observeAll(): Flowable<List<Favourite>>

    @Query("SELECT * FROM Favourites")
    fun getLiveFavourites(): LiveData<List<Favourite>>

    /**
     * Completes empty instead of failing when no row matches. LIMIT 1 keeps only the first of any
     * duplicate matches.
     */
    @Query("SELECT * FROM Favourites WHERE lookupUri=:lookupUri LIMIT 1")
    fun getByLookupUri(lookupUri: String): Maybe<Favourite>

    @Query("SELECT * FROM Favourites WHERE jid=:jid LIMIT 1")
    fun getByJid(jid: String): Maybe<Favourite>

    /**
     * A null groupId binds as SQL NULL, which '=' never matches, so a null id finds nothing. The
     * same holds for updateGroupName and deleteGroupbyId.
     */
    @Query("SELECT * FROM Favourites WHERE groupId=:groupId LIMIT 1")
    fun getGroupContactById(groupId: Long?): Maybe<Favourite>

    // Insert Methods
    @Insert(onConflict = REPLACE)
    fun insertOne(favourite: Favourite)

    // Update Methods
    @Query("UPDATE Favourites SET presence_level=:presenceLevel WHERE jid=:jid")
    fun updatePresence(presenceLevel: Int?, jid: String)

    /**
     * A null jid clears the column. A lookupUri that matches no row changes nothing.
     */
    @Query("UPDATE Favourites SET jid=:jid WHERE lookupUri=:lookupUri")
    fun updateJid(lookupUri: String, jid: String?)

    @Query("UPDATE Favourites SET name=:displayName WHERE lookupUri=:lookupUri")
    fun updateDisplayName(displayName: String, lookupUri: String)

    @Query("UPDATE Favourites SET group_name=:groupName WHERE groupId=:groupId")
    fun updateGroupName(groupName: String, groupId: Long?)

    // Delete Methods
    @Query("DELETE FROM Favourites")
    fun deleteAll()

    @Query("DELETE FROM Favourites WHERE lookupUri=:lookupUri")
    fun deleteByLookupUri(lookupUri: String)

    @Query("DELETE FROM Favourites WHERE groupId=:groupId")
    fun deleteGroupbyId(groupId: Long?)
}
