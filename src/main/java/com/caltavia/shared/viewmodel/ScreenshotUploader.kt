/*
 * Sends proof-of-play for one playlist item: without a file, or when the file is not on disk, only
 * metadata goes to the API; otherwise the image is uploaded with the request id and campaign id.
 * Errors are logged and swallowed, except cancellation.
 */
package com.caltavia.shared.viewmodel

import android.util.Log
import com.caltavia.shared.data.PlaylistItemUI
import com.caltavia.shared.data.ScreenEntity
import com.caltavia.shared.network.ApiService
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Uploads a captured screenshot file along with proof-of-play metadata, or reports
 * the metadata only when there is no file.
 * Deletes the file after a successful upload.
 */
class ScreenshotUploader(
    private val file: File?,
    private val item: PlaylistItemUI,
    private val screen: ScreenEntity,
    private val campaignId: String?,
    private val requestId: Int?,
    private val jwt: String?
) {
    suspend fun run() {
        try {
            if (file == null || !file.exists()) {
                Log.d("ScreenViewModel", "📤 Reporting proof-of-play (metadata only): ${item.mediaId}")
                ApiService.reportProofOfPlay(screen.id, jwt, item.mediaId, item.campaignId, item.userId)
            } else {
                Log.d("ScreenViewModel", "📤 Reporting proof-of-play (with image): ${item.mediaId}")
                // The explicit campaignId wins; otherwise the item's campaign id is sent as a
                // string, or null when both are null.
                val ok = ApiService.uploadScreenshotWithFile(
                    file, screen.id, item.mediaId, requestId,
                    campaignId ?: item.campaignId?.toString(), jwt
                )
                if (ok) {
                    Log.d("ScreenViewModel", "✅ Screenshot uploaded successfully")
                    // A false result leaves the file on disk.
                    file.delete()
                }
            }
        } catch (e: Exception) {
            // Rethrowing lets coroutine cancellation propagate instead of being logged as an
            // upload failure.
            if (e is CancellationException) throw e
            Log.e("ScreenViewModel", "❌ PoP Upload Failed: ${e.message}")
        }
    }
}
