/*
 * Room queries over playlist_items that read a screen's items as a live Flow or a one-shot list,
 * insert in bulk, and clear by screen or entirely.
 */
package com.caltavia.shared.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistItemDao {

    /**
     * The Flow emits again whenever the table changes, with rows ordered by id.
     */
    @Query("SELECT * FROM playlist_items WHERE screenId = :screenId ORDER BY id")
    fun observePlaylist(screenId: Int): Flow<List<PlaylistItemEntity>>

    @Query("SELECT * FROM playlist_items WHERE screenId = :screenId ORDER BY id")
    suspend fun getPlaylistByScreen(screenId: Int): List<PlaylistItemEntity>

    @Query("SELECT * FROM playlist_items ORDER BY screenId, id")
    suspend fun getAll(): List<PlaylistItemEntity>

    /**
     * A row whose id already exists is replaced, so inserting the same items again overwrites them
     * rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<PlaylistItemEntity>)

    @Query("DELETE FROM playlist_items WHERE screenId = :screenId")
    suspend fun clearByScreen(screenId: Int)

    @Query("DELETE FROM playlist_items")
    suspend fun clearAll()
}
