package com.caltavia.shared.network

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

object CacheManager {
    private const val TAG = "CacheManager"
    private const val CONNECT_TIMEOUT = 15_000
    private const val READ_TIMEOUT = 20_000
    private const val MAX_CONCURRENT_DOWNLOADS = 5

    /**
     * Returns the screen-specific media cache directory.
     * Creates it if needed.
     */
    fun getCacheDir(context: Context, screenId: Int): File {
        val dir = File(context.filesDir, "media_$screenId")
        // If mkdirs fails, the missing directory is still returned and later writes fail inside
        // downloadFile's catch.
        if (!dir.exists() && dir.mkdirs()) {
            Log.d(TAG, "📁 Created cache directory: $dir")
        }
        return dir
    }

    /**
     * Clears all cached files for a given screen.
     */
    fun clearCache(context: Context, screenId: Int) {
        val dir = getCacheDir(context, screenId)
        if (dir.exists()) {
            // This also removes the directory itself; getCacheDir recreates it on the next use.
            dir.deleteRecursively()
            Log.d(TAG, "🧹 Cleared cache for screen $screenId")
        }
    }

    /**
     * Downloads a single file from a URL and saves it locally under /files/media_{screenId}/.
     *
     * @return The local file path if successful, null otherwise.
     */
    private suspend fun downloadFile(context: Context, screenId: Int, url: String): String? =
        withContext(Dispatchers.IO) {
            // The file name is the last path segment, so URLs ending in the same segment share one
            // cache file.
            val fileName = url.substringAfterLast("/")
            val cacheDir = getCacheDir(context, screenId)
            val outFile = File(cacheDir, fileName)

            // Skip download if already cached
            if (outFile.exists() && outFile.length() > 0) {
                return@withContext outFile.absolutePath
            }

            var connection: HttpURLConnection? = null
            try {
                connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = CONNECT_TIMEOUT
                    readTimeout = READ_TIMEOUT
                    instanceFollowRedirects = true
                    connect()
                }

                // Redirects are followed first; then any status other than 200, including other
                // 2xx codes, yields null.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "❌ Failed to download $url — HTTP ${connection.responseCode}")
                    return@withContext null
                }

                // Stream file to disk through a temporary file of its own, renamed only once the
                // whole body is in, so a cut-off or concurrent download never leaves a partial file
                // under the cached name.
                val partFile = File.createTempFile("download", ".part", cacheDir)
                try {
                    connection.inputStream.use { input ->
                        FileOutputStream(partFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                    partFile.renameTo(outFile)
                } finally {
                    partFile.delete()
                }

                // An empty body is deleted so a later call downloads it again rather than leaving
                // a zero-length file.
                if (outFile.length() == 0L) {
                    outFile.delete()
                    Log.e(TAG, "⚠️ Empty file for $url — skipped")
                    return@withContext null
                }

                Log.d(TAG, "💾 Cached: $fileName → ${outFile.absolutePath}")
                return@withContext outFile.absolutePath
            } catch (e: Exception) {
                Log.e(TAG, "❌ Failed to cache $url", e)
                return@withContext null
            } finally {
                connection?.disconnect()
            }
        }

    /**
     * Downloads all files *concurrently* with progress emission.
     * Emits progress as a Flow.
     *
     * @param context Android context
     * @param screenId The screen ID
     * @param urls List of media URLs to cache
     * @return Flow of Pair<String?, Int> where String? is the local file path and Int is the completed count.
     */
    fun downloadFilesWithProgress(context: Context, screenId: Int, urls: List<String>): Flow<Pair<String?, Int>> = channelFlow {
        val semaphore = Semaphore(MAX_CONCURRENT_DOWNLOADS)
        val completed = AtomicInteger(0)

        // One coroutine per URL, but the semaphore lets at most five download at once. An empty
        // list completes the flow with no emissions.
        urls.map { url ->
            launch {
                semaphore.withPermit {
                    val path = try {
                        downloadFile(context, screenId, url)
                    } catch (e: Exception) {
                        Log.e(TAG, "❌ Exception downloading $url", e)
                        null
                    }
                    // The count follows completion order, not list order, and failed downloads
                    // still count, so the last value equals urls.size. send runs inside the
                    // permit, so a slow collector keeps a slot busy.
                    send(path to completed.incrementAndGet())
                }
            }
        }.joinAll()
        close()
    }
}
