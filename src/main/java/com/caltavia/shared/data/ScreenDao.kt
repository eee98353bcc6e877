/*
 * Room queries on the screen table, plus insert, read and clear queries on playlist_items that
 * overlap PlaylistItemDao.
 */
package com.caltavia.shared.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ScreenDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertScreen(screen: ScreenEntity)

    /**
     * The highest id counts as the latest screen; the result is null when the table is empty.
     */
    @Query("SELECT * FROM screen ORDER BY id DESC LIMIT 1")
    suspend fun getLastScreen(): ScreenEntity?

    @Query("SELECT * FROM screen WHERE id = :id")
    suspend fun getScreenById(id: Int): ScreenEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPlaylistItems(items: List<PlaylistItemEntity>)

    /**
     * Unlike PlaylistItemDao, this query has no ORDER BY, so row order is not specified.
     */
    @Query("SELECT * FROM playlist_items WHERE screenId = :screenId")
    suspend fun getPlaylistForScreen(screenId: Int): List<PlaylistItemEntity>

    @Query("DELETE FROM screen")
    suspend fun clearScreens()

    @Query("DELETE FROM playlist_items")
    suspend fun clearPlaylist()
}
