package com.caltavia.shared.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Local screen entity.
 */
@Entity(tableName = "screen")
data class ScreenEntity(
    @PrimaryKey val id: Int,
    val userId: String,
    val playerId: String,
    val name: String,
    val lastSeen: String,
    val assignedPlaylist: Int,
    val isPaired: Int,
    val type: String?,
    val createdAt: String,
    val status: String,
    val jwt: String?,
    val pusherKey: String?,     // Pusher app key
    val pusherCluster: String?, // Pusher cluster
    val category: String?,
)
