package com.caltavia.shared.ui

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.view.SurfaceView
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.caltavia.shared.DeviceProfile
import com.caltavia.shared.DeviceProfileDetector
import com.caltavia.shared.data.PlaylistItemUI
import com.caltavia.shared.viewmodel.ScreenViewModel
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private const val TAG = "PlayerScreen"

/**
 * Shows one item full screen and calls [onFinished] once when it is done: a video at its end, an
 * image or a layout (a web page) after `duration` seconds. An item that fails to play finishes.
 */
@Composable
fun PlayerScreen(profile: DeviceProfile, item: PlaylistItemUI, onFinished: () -> Unit) {
    val finish by rememberUpdatedState(onFinished)
    var done by remember(item) { mutableStateOf(false) }
    val finishOnce = remember(item) {
        {
            if (!done) {
                done = true
                finish()
            }
        }
    }
    val source = item.localPath?.takeIf { File(it).exists() }?.let { Uri.fromFile(File(it)).toString() } ?: item.url
    Log.d(TAG, "▶️ ${item.type} ${item.title} (${profile.runtimeTag()}) from $source")

    Box(modifier = Modifier.fillMaxSize().background(Color.Black).semantics { contentDescription = "${item.type}: ${item.title}" }) {
        when (item.type) {
            "video" -> VideoItem(source, finishOnce)
            "image" -> ImageItem(source, item.duration, finishOnce)
            "layout" -> LayoutItem(item.url, item.duration, finishOnce)
            else -> LaunchedEffect(item) {
                Log.w(TAG, "⚠️ Unknown item type ${item.type}, skipped")
                finishOnce()
            }
        }
    }
}

@Composable
private fun VideoItem(source: String, onFinished: () -> Unit) {
    val context = LocalContext.current
    val player = remember(source) {
        ExoPlayer.Builder(context).build().apply {
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED) onFinished()
                }

                override fun onPlayerError(error: PlaybackException) {
                    Log.e(TAG, "❌ Video failed: $source", error)
                    onFinished()
                }
            })
            setMediaItem(MediaItem.fromUri(source))
            playWhenReady = true
            prepare()
        }
    }
    DisposableEffect(player) { onDispose { player.release() } }
    AndroidView(
        factory = { SurfaceView(it).also(player::setVideoSurfaceView) },
        modifier = Modifier.fillMaxSize()
    )
}

@Composable
private fun ImageItem(source: String, durationSeconds: Int, onFinished: () -> Unit) {
    var bitmap by remember(source) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(source) {
        bitmap = withContext(Dispatchers.IO) {
            try {
                val bytes = if (source.startsWith("file:")) File(Uri.parse(source).path!!).readBytes() else URL(source).readBytes()
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            } catch (e: Exception) {
                Log.e(TAG, "❌ Image failed: $source", e)
                null
            }
        }
        if (bitmap != null) delay(durationSeconds.coerceAtLeast(1) * 1000L)
        onFinished()
    }
    bitmap?.let {
        Image(bitmap = it, contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
    }
}

@Composable
private fun LayoutItem(url: String, durationSeconds: Int, onFinished: () -> Unit) {
    LaunchedEffect(url) {
        delay(durationSeconds.coerceAtLeast(1) * 1000L)
        onFinished()
    }
    AndroidView(
        factory = { WebView(it).apply { webViewClient = WebViewClient(); settings.javaScriptEnabled = true; loadUrl(url) } },
        modifier = Modifier.fillMaxSize()
    )
}

/**
 * Plays the screen's active playlist in order, looping, reports proof of play for each item played,
 * follows pushed jumps and acts on screenshot requests. Shows [LoadingScreen] while there is
 * nothing to play.
 */
@Composable
fun PlayerContainer(screenViewModel: ScreenViewModel, screenId: Int) {
    val context = LocalContext.current
    val profile = remember { DeviceProfileDetector.detect(context) }
    val items by screenViewModel.activePlaylistItems.collectAsState()
    val message by screenViewModel.playlistMessage.collectAsState()
    val cache by screenViewModel.cacheState.collectAsState()
    val jumpTo by screenViewModel.pendingJumpToItemId.collectAsState()
    val screenshotRequest by screenViewModel.pusherScreenshotRequest.collectAsState()
    var index by remember { mutableIntStateOf(0) }
    var plays by remember { mutableIntStateOf(0) }

    LaunchedEffect(screenId) { screenViewModel.loadCachedPlaylist(screenId) }

    LaunchedEffect(jumpTo, items) {
        val target = jumpTo ?: return@LaunchedEffect
        val position = items.indexOfFirst { it.id == target }
        if (position >= 0) {
            index = position
            plays++
            screenViewModel.consumePendingJumpToItemId()
        } else if (target < 0) {
            screenViewModel.consumePendingJumpToItemId()
        }
    }

    if (items.isEmpty()) {
        LoadingScreen(if (cache.isCaching) "DOWNLOADING MEDIA ${cache.progress}%" else message ?: "LOADING PLAYLIST...")
        return
    }
    // The list this item was picked from: items may already be empty when it finishes.
    val shown = items
    val current = shown[index % shown.size]

    LaunchedEffect(screenshotRequest, current) {
        val (requestId, target, campaignId) = screenshotRequest ?: return@LaunchedEffect
        val onScreen = target == null || target == current.mediaId || target == current.url.substringAfterLast("/")
        if (onScreen) {
            screenViewModel.uploadScreenshot(current, requestId = requestId, campaignId = campaignId)
            screenViewModel.clearPusherScreenshotRequest()
        }
    }

    key(plays) {
        PlayerScreen(profile = profile, item = current, onFinished = {
            screenViewModel.reportProofOfPlay(current)
            index = (index % shown.size + 1) % shown.size
            plays++
        })
    }
}
