/*
 * Plain data holder mirroring the playlist row's fields, with screenId defaulting to 0 and no Room
 * annotations.
 */
package com.caltavia.shared.data

data class PlaylistItemUI(
    val id: Int,
    val screenId: Int = 0,
    val mediaId: String,
    val campaignId: Int? = null,
    val userId: String,
    val title: String,
    val type: String,
    val url: String,
    val duration: Int,
    val localPath: String? = null,
    val startDate: String? = null,
    val endDate: String? = null
)
