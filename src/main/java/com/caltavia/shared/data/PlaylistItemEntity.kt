/*
 * Room row for one playlist item: id is the primary key, screenId links it to a screen, and the
 * nullable fields default to null.
 */
package com.caltavia.shared.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playlist_items")
data class PlaylistItemEntity(
    @PrimaryKey val id: Int,
    val screenId: Int,
    val mediaId: String,
    val campaignId: Int? = null,
    val userId: String,
    val title: String,
    val type: String,
    val url: String,
    val duration: Int,
    val localPath: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
)
