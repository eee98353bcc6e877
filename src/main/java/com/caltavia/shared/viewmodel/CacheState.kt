package com.caltavia.shared.viewmodel

/**
 * Download state of the playlist's media: whether caching runs, its progress in percent, and
 * whether the playlist is ready to play from the cache.
 */
data class CacheState(
    val isCaching: Boolean = false,
    val progress: Int = 0,
    val isCached: Boolean = false
)
