package com.caltavia.shared.viewmodel

import android.util.Log
import com.caltavia.shared.network.ApiService
import com.caltavia.shared.network.PusherManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Every 30 s, while the Pusher screen channel is not connected, polls the API for a
 * pending screenshot request and publishes it.
 */
class ScreenPollingFallback(
    private val screenId: Int,
    private val viewModel: ScreenViewModel
) {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            // The first poll happens 30 s after start. Cancellation thrown here is outside the
            // try, so it ends the loop.
            delay(30_000L)
            try {
                if (!PusherManager.isScreenChannelConnected()) {
                    Log.w("ScreenViewModel", "⚠️ Pusher not connected — polling fallback active")
                    val result = ApiService.getPendingScreenshot(screenId)
                    if (result.optBoolean("has_request")) {
                        // getJSONObject throws when "request" is absent. The catch logs it and
                        // polling continues.
                        val req = result.getJSONObject("request")
                        // Without an id, the request is dropped by the -1 check below.
                        val reqId = req.optInt("id", -1)
                        // A blank, missing or JSON null media_id is published as null.
                        val reqMediaId = if (req.isNull("media_id")) null else req.optString("media_id").ifBlank { null }
                        val reqCampaignId = req.optString("campaign_id", "")
                        if (reqId != -1) {
                            viewModel._pusherScreenshotRequest.value =
                                Triple(reqId, reqMediaId, reqCampaignId)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w("ScreenViewModel", "⚠️ Poll fallback error: ${e.message}")
            }
        }
    }
}
