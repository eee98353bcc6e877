/*
 * Keeps a locally stored screen record and its playlist in step with the player API, and downloads
 * playlist media into a per-screen folder under the app's files directory. getOrFetchScreen and
 * clearAndReloadPlaylist both fetch the same player payload, turn each playlist item into a
 * PlaylistItemEntity, replace the stored playlist, and then pass the list to cachePlaylistFiles.
 * That flow fills in local paths as downloads report and writes the result back. getOrFetchScreen
 * starts the download in repositoryScope without waiting; clearAndReloadPlaylist waits for it and
 * reports progress.
 */
package com.caltavia.shared.data

import android.content.Context
import android.util.Log
import com.caltavia.shared.network.ApiService
import com.caltavia.shared.network.CacheManager
import com.caltavia.shared.network.LocationHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import java.io.File
import org.json.JSONObject

// Returns the value for key, or "" when it is missing, JSON null or the literal "null".
private fun JSONObject.safeUrl(key: String): String {
    // isNull is true both for a missing key and for JSON null, so optString is only reached for a
    // present value; a value reading "null" is then turned into "" as well.
    if (isNull(key)) return ""
    val s = optString(key, "")
    return if (s == "null") "" else s
}

/**
 * Repository for managing screen data and playlist items
 */
class ScreenRepository(
    val context: Context,
    private val apiService: ApiService,
    private val screenDao: ScreenDao,
    private val playlistItemDao: PlaylistItemDao,
    private val repositoryScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
) {
    private val TAG = "ScreenRepository"
    
    /**
     * Fetches screen and playlist from API and saves to local database
     */
    suspend fun getOrFetchScreen(
        screenId: Int,
        forceRefresh: Boolean = false,
        onCacheComplete: (() -> Unit)? = null
    ): ScreenEntity? = withContext(Dispatchers.IO) {
        // Any exception, such as a missing "screen" object or an item without a numeric "id",
        // falls back to getLastScreen, even if rows were already written.
        try {
            val cached = screenDao.getLastScreen()
            val cachedPlaylist = playlistItemDao.getPlaylistByScreen(screenId)
            
            // All four conditions must hold to skip the network. If stored screen 5 is paired but
            // has no playlist rows, a call for screen 5 still fetches. On this path the callback
            // runs on the IO dispatcher; after a fetch it runs on Main.
            if (!forceRefresh && cached?.isPaired == 1 && cached.id == screenId && cachedPlaylist.isNotEmpty()) {
                onCacheComplete?.invoke()
                return@withContext cached
            }

            // getJSONObject throws when the payload has no "screen" object, which sends control to
            // the catch.
            val data = apiService.getPlayer(screenId)
            val screenJson = data.getJSONObject("screen")
            val playlistJson = data.optJSONObject("playlist")
            val items = playlistJson?.optJSONArray("items")

            // Every fetched screen is stored as paired. jwt becomes "" when absent, and both
            // pusher fields are null when there is no "pusher" object.
            val screenEntity = ScreenEntity(
                id = screenJson.getInt("id"),
                userId = screenJson.optString("userid", ""),
                playerId = screenJson.optString("player_id", ""),
                name = screenJson.optString("name", ""),
                lastSeen = screenJson.optString("last_seen", ""),
                assignedPlaylist = screenJson.optInt("assigned_playlist", 0),
                isPaired = 1,
                type = screenJson.optString("type", ""),
                createdAt = screenJson.optString("created_at", ""),
                status = screenJson.optString("status", ""),
                jwt = data.optString("jwt", ""),
                pusherKey = data.optJSONObject("pusher")?.optString("key", ""),
                pusherCluster = data.optJSONObject("pusher")?.optString("cluster", ""),
                category = screenJson.optString("category", "")
            )

            // optString with a default never returns null, so useCategory runs on every successful
            // fetch, with "" when the field is absent.
            screenEntity.category?.let { apiService.useCategory(it) }
            // The screen row is written before the playlist is parsed, so a later failure keeps
            // the new screen but returns whatever getLastScreen reads.
            screenDao.insertScreen(screenEntity)

            // The folder name media_<id> matches the one handleScreenDeleted removes.
            val mediaDir = File(context.filesDir, "media_$screenId").apply {
                if (!exists()) mkdirs()
            }
            
            // Handle empty or missing playlist items
            if (items == null || items.length() <= 0) {
                // No playlist items - ensure the database is in a consistent state
                playlistItemDao.clearAll()
                // This path neither invokes onCacheComplete nor starts any download.
                return@withContext screenEntity
            }
            
            val playlistEntities = ArrayList<PlaylistItemEntity>()
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                // Items whose url is missing, null or "null" are skipped here, unlike in
                // clearAndReloadPlaylist.
                val url = item.safeUrl("url")
                
                // Check validity - use safe defaults if fields are missing/null
                if (url.isEmpty()) continue
                
                // mediaId defaults to the last path segment, so a url ending in /clip.mp4 gives
                // clip.mp4.
                val mediaId = item.optString("media_id", url.substringAfterLast("/"))
                // A file already in the folder under that name is reused as localPath without
                // checking its contents.
                val mediaFile = File(mediaDir, url.substringAfterLast("/"))
                // Keeps the first ten characters, the date part of an ISO timestamp; a missing or
                // empty field becomes null.
                val startDate = item.optString("start_date").takeIf { it.isNotEmpty() }?.take(10)
                val endDate = item.optString("end_date").takeIf { it.isNotEmpty() }?.take(10)
                
                playlistEntities.add(
                    PlaylistItemEntity(
                        id = item.getInt("id"),
                        screenId = screenEntity.id,
                        mediaId = mediaId,
                        campaignId = if (item.has("campaign_id") && !item.isNull("campaign_id")) {
                            // A non-numeric campaign_id throws here and aborts the whole fetch.
                            item.getInt("campaign_id")
                        } else null,
                        userId = item.optString("user_id", ""),
                        title = item.optString("title", ""),
                        type = item.optString("type", "image"),
                        url = url,
                        duration = item.optInt("duration", 15),
                        localPath = if (mediaFile.exists()) mediaFile.absolutePath else null,
                        startDate = startDate,
                        endDate = endDate
                    )
                )
            }
            
            // Stored rows are replaced only after every item has parsed, so a parse failure leaves
            // the old playlist in place.
            playlistItemDao.clearAll()
            playlistItemDao.insertAll(playlistEntities)
            
            // Pre-cache files locally in the background
            repositoryScope.launch {
                // The no-op progress callback and bare collect() only drive the flow, whose own
                // final insertAll stores the downloaded paths. The launch outlives this call, and
                // SupervisorJob keeps one failed launch from cancelling others in the scope.
                cachePlaylistFiles(playlistEntities) { }.collect()
            }
            
            // Runs once the download has been started, not when it finishes.
            withContext(Dispatchers.Main) {
                onCacheComplete?.invoke()
            }

            return@withContext screenEntity
        } catch (e: Exception) {
            return@withContext screenDao.getLastScreen()
        }
    }

    /**
     * Clears all local screen and playlist data
     */
    suspend fun clearLocalScreen() {
        // Clears screens first, then playlist items.
        withContext(Dispatchers.IO) {
            screenDao.clearScreens()
            playlistItemDao.clearAll()
        }
    }

    /**
     * Handles screen deletion event by clearing all local data
     */
    suspend fun handleScreenDeleted(screenId: Int): Unit = withContext(Dispatchers.IO) {
        try {
            clearLocalScreen()
            // deleteRecursively's result is ignored, so a partly deleted folder is not reported.
            val mediaDir = File(context.filesDir, "media_$screenId")
            // Files are removed after the rows.
            mediaDir.deleteRecursively()
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error handling deletion: ${e.message}")
        }
    }

    /**
     * Downloads playlist files and tracks progress
     */
    fun cachePlaylistFiles(
        items: List<PlaylistItemEntity>,
        onProgress: (Int) -> Unit
    ): Flow<List<PlaylistItemEntity>> = flow {
        // An empty list emits nothing and writes nothing.
        if (items.isEmpty()) return@flow
        // Every item is assumed to belong to the first item's screen.
        val screenId = items.first().screenId
        val updatedItems = items.toMutableList()
        
        // Layout items are never downloaded and do not count toward progress.
        val urls = items.filter { it.type != "layout" }.map { it.url }
        
        // With only layout items, one emission at 100% is made.
        if (urls.isEmpty()) {
            onProgress(100)
            emit(updatedItems.toList())
        } else {
            CacheManager.downloadFilesWithProgress(context, screenId, urls).collect { (path, currentCount) ->
                if (path != null) {
                    val filename = path.substringAfterLast("/")
                    // Matches by filename suffix, so when two items share a filename only the
                    // first gets the path.
                    val index = updatedItems.indexOfFirst { it.url.endsWith(filename) }
                    if (index >= 0) {
                        val item = updatedItems[index]
                        updatedItems[index] = item.copy(localPath = path)
                    }
                }
                // Integer division: 2 of 3 files gives 66.
                onProgress((currentCount * 100) / urls.size)
                // A copy is emitted so later updates do not change lists that were already
                // emitted.
                emit(updatedItems.toList())
            }
        }
        
        // Persist the final state to the database
        playlistItemDao.insertAll(updatedItems)
    }

    /**
     * Clears the playlist and reloads it from the API (Synchronous fetch)
     */
    suspend fun clearAndReloadPlaylist(
        screenId: Int,
        onProgress: (Int) -> Unit
    ): List<PlaylistItemEntity> = withContext(Dispatchers.IO) {
        // Unlike getOrFetchScreen, this keeps items with empty urls, defaults mediaId to "" and
        // title to "Untitled", and starts each localPath as null.
        try {
            val data = apiService.getPlayer(screenId)
            val playlistJson = data.optJSONObject("playlist")
            // With no playlist items, stored rows are left untouched and an empty list is
            // returned.
            val items = playlistJson?.optJSONArray("items") ?: return@withContext emptyList()

            val playlistEntities = ArrayList<PlaylistItemEntity>()
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                val url = item.safeUrl("url")
                val startDate = item.optString("start_date").takeIf { it.isNotEmpty() }?.take(10)
                val endDate = item.optString("end_date").takeIf { it.isNotEmpty() }?.take(10)

                playlistEntities.add(
                    PlaylistItemEntity(
                        id = item.getInt("id"),
                        screenId = screenId,
                        mediaId = item.optString("media_id", ""),
                        campaignId = if (item.has("campaign_id") && !item.isNull("campaign_id")) {
                            item.getInt("campaign_id")
                        } else null,
                        userId = item.optString("user_id", ""),
                        title = item.optString("title", "Untitled"),
                        type = item.optString("type", "image"),
                        url = url,
                        duration = item.optInt("duration", 15),
                        localPath = null,
                        startDate = startDate,
                        endDate = endDate
                    )
                )
            }
            
            // The playlist is cleared before downloading, so until downloads report, stored items
            // have no local paths.
            playlistItemDao.clearAll()
            playlistItemDao.insertAll(playlistEntities)
            
            // Cache files and wait for completion, saving each update
            cachePlaylistFiles(playlistEntities, onProgress).collect { finalItems ->
                playlistItemDao.insertAll(finalItems)
            }
            
            // Reads back from the DAO, so the result reflects every insert made during caching.
            return@withContext playlistItemDao.getPlaylistByScreen(screenId)
        } catch (e: Exception) {
            // If the failure comes after the clear, this returns the new, partly cached rows
            // rather than the old ones.
            return@withContext playlistItemDao.getPlaylistByScreen(screenId)
        }
    }

    /**
     * Gets locally cached screen
     */
    suspend fun getLocalScreen(): ScreenEntity? {
        return screenDao.getLastScreen()
    }

    /**
     * Gets locally cached playlist for a screen
     */
    suspend fun getLocalPlaylist(screenId: Int): List<PlaylistItemEntity> {
        return playlistItemDao.getPlaylistByScreen(screenId)
    }

    /**
     * Sends a heartbeat signal to the API with device stats
     */
    suspend fun sendHeartbeat(
        screenId: Int,
        jwt: String?,
        rssi: Int,
        storage: Long,
        temp: String?
    ) {
        try {
            apiService.sendHeartbeat(screenId, jwt, rssi, storage, temp)
        } catch (e: Exception) {
            // Heartbeat failures are ignored
        }
    }

    /**
     * Observes the playlist for a screen as a Flow
     */
    fun observePlaylist(screenId: Int): Flow<List<PlaylistItemEntity>> {
        return playlistItemDao.observePlaylist(screenId)
    }

    /**
     * Gets the latest location and sends it to the server if the screen is paired
     */
    suspend fun reportLocationIfPaired(context: Context?) {
        // The context parameter is passed only to LocationHelper; the repository's own context is
        // not used here.
        val screen = screenDao.getLastScreen() ?: return
        val jwt = screen.jwt
        // Reporting needs a paired screen and a non-empty jwt.
        if (screen.isPaired != 1 || jwt.isNullOrEmpty()) return
        
        // The pair's first value is sent as latitude and the second as longitude.
        val location = LocationHelper.getCurrentLocation(context) ?: return
        try {
            apiService.sendLocation(
                screenId = screen.id,
                jwt = jwt,
                latitude = location.first,
                longitude = location.second
            )
        } catch (e: Exception) {
            // Location reporting failures are ignored
        }
    }

    /**
     * Verifies if the stored screen still exists on the backend.
     * Returns ScreenCheckResult indicating the check result.
     */
    suspend fun verifyScreenStillExists(): ScreenCheckResult = withContext(Dispatchers.IO) {
        // With no stored screen or a null jwt, Valid is returned without a request; an empty jwt
        // still triggers the request.
        val screen = screenDao.getLastScreen() ?: return@withContext ScreenCheckResult.Valid
        val jwt = screen.jwt ?: return@withContext ScreenCheckResult.Valid

        try {
            val result = apiService.checkScreenExists(screen.id, jwt)
            // A missing "exists" field counts as existing.
            val exists = result.optBoolean("exists", true)
            val backendPlayerId = result.optString("player_id", "")
            val localPlayerId = PlatformPreference.getPlayerId(context)

            // Deletion is checked before player id, so a deleted screen never reports a mismatch.
            when {
                !exists -> ScreenCheckResult.ScreenDeleted
                // A mismatch needs a non-empty backend player_id that differs from the locally
                // stored one.
                backendPlayerId.isNotEmpty() && backendPlayerId != localPlayerId -> {
                    ScreenCheckResult.PlayerIdMismatch
                }
                else -> ScreenCheckResult.Valid
            }
        } catch (e: Exception) {
            // Network errors - don't assume screen is deleted
            ScreenCheckResult.TemporaryError
        }
    }
}
