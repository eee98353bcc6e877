/*
 * Drives a paired display screen: it loads the stored screen record, sets it up once per screen
 * id, and keeps its playlist current through cached rows, Pusher events, a five-minute poll, an
 * hourly re-sync and a reload after network loss. Those refresh paths all call reloadPlaylist,
 * which owns the caching progress in cacheState and queues at most one follow-up reload while a
 * download runs. observePlaylist also writes playlistItems from the repository's flow, and
 * activePlaylistItems re-filters that list by date each minute so readyToPlay follows the
 * schedule. A 15-second heartbeat sends device health and resets pairing when the backend reports
 * the screen gone, and Pusher can also request screenshots, remote deletion or an app restart.
 */
package com.caltavia.shared.viewmodel

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.caltavia.shared.data.PlaylistItemEntity
import com.caltavia.shared.data.PlaylistItemUI
import com.caltavia.shared.data.ScreenEntity
import com.caltavia.shared.data.ScreenRepository
import com.caltavia.shared.network.ApiService
import com.caltavia.shared.network.PusherManager

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The view model gets the application context, the repository and the pairing view model, and
 * starts its timers, network listener and initial screen load from init.
 */
class ScreenViewModel(
    private val appContext: Context,
    internal val repository: ScreenRepository,
    internal val pairingViewModel: PairingViewModel
) : ViewModel() {

    /**
     * Holds the screen currently in use. It is null until the local record is read or pairing
     * supplies one, and setupScreen overwrites it even when it skips the rest of setup.
     */
    internal val _screen = MutableStateFlow<ScreenEntity?>(null)
    val screen: StateFlow<ScreenEntity?> = _screen

    /**
     * Holds the full playlist. It is written by reloadPlaylist, by the repository observer, by the
     * cached load in setupScreen and by loadCachedPlaylist, and the last write wins.
     */
    internal val _playlistItems = MutableStateFlow<List<PlaylistItemUI>>(emptyList())
    val playlistItems: StateFlow<List<PlaylistItemUI>> = _playlistItems

    /**
     * Holds a status text for the UI. Null means nothing to show, and it is set during updates, on
     * empty or failed loads and when the network is lost.
     */
    internal val _playlistMessage = MutableStateFlow<String?>(null)
    val playlistMessage: StateFlow<String?> = _playlistMessage

    /**
     * Starts true and turns false once the startup read of the local screen finishes, whether that
     * read succeeded or failed.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading

    /**
     * Holds download progress from 0 to 100 and whether the playlist counts as cached. Its
     * isCaching flag decides whether reloadPlaylist starts a new job or only queues one.
     */
    internal val _cacheState = MutableStateFlow(CacheState())
    val cacheState: StateFlow<CacheState> = _cacheState

    /**
     * Its only job is to change once a minute so that the combine below re-runs the date filter
     * even when the playlist itself has not changed.
     */
    private val _minuteTicker = MutableStateFlow(System.currentTimeMillis())



    // ────────────  Remote Screenshot (Pusher event)  ────────────
    internal val _pusherScreenshotRequest = MutableStateFlow<Triple<Int, String?, String>?>(null)
    /**
     * Holds the request id, an optional target and a campaign id from a Pusher capture event. It
     * stays set until the consumer calls clearPusherScreenshotRequest, and a newer event
     * overwrites an unconsumed one.
     */
    val pusherScreenshotRequest: StateFlow<Triple<Int, String?, String>?> = _pusherScreenshotRequest.asStateFlow()

    /**
     * Resets the request to null so the same capture is not handled twice by a collector that sees
     * the value again.
     */
    fun clearPusherScreenshotRequest() {
        _pusherScreenshotRequest.value = null
    }
    /**
     * Re-filters the playlist through isItemActive whenever the items change or the minute ticker
     * fires. It starts eagerly, so it is computed even with no collector.
     */
    val activePlaylistItems: StateFlow<List<PlaylistItemUI>> =
        combine(_playlistItems, _minuteTicker) { items, _ ->
            items.filter { item -> isItemActive(item) }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Turns true as soon as at least one item is within its date range. An empty playlist or one
     * where every item is out of range gives false.
     */
    val readyToPlay: StateFlow<Boolean> = activePlaylistItems.map { it.isNotEmpty() }
    .stateIn(viewModelScope, SharingStarted.Eagerly, false)


    // Jump-after-refresh support: set after a targeted push refresh so the
    // player can jump to the newly-added item. -1 means no new item was found;
    // a positive value is the id of the item the user should land on.
    private val _pendingJumpToItemId = MutableStateFlow<Int?>(null)
    /**
     * Carries the jump target to the player. It is read only; the player resets it with
     * consumePendingJumpToItemId after acting on it.
     */
    val pendingJumpToItemId: StateFlow<Int?> = _pendingJumpToItemId.asStateFlow()

    fun consumePendingJumpToItemId() {
        _pendingJumpToItemId.value = null
    }

    /**
     * Runs on the IO dispatcher and returns silently when no screen or no JWT is present. It sends
     * the item's media, campaign, user and duration, and an exception is only logged, so a failed
     * report is not retried.
     */
    fun reportProofOfPlay(item: PlaylistItemUI) {
        viewModelScope.launch(Dispatchers.IO) {
            val currentScreen = _screen.value ?: return@launch
            val jwt = currentScreen.jwt ?: return@launch

            // FIRE AND FORGET: This sends the raw data.
            try {
                android.util.Log.d("ScreenViewModel", "📤 Reporting proof-of-play for media: ${item.mediaId}")
                ApiService.reportProofOfPlay(
                    player_id = currentScreen.id,
                    jwt = jwt,
                    media_id = item.mediaId,
                    campaign_id = item.campaignId,
                    user_id = item.userId,
                    media_duration = item.duration
                )
            } catch (e: Exception) {
                android.util.Log.e("ScreenViewModel", "❌ Failed to report proof-of-play: ${item.title}")
            }
        }
    }

    /**
     * The screen and JWT are checked on the caller's thread before any coroutine starts; if either
     * is missing, nothing is captured or sent.
     */
    fun uploadScreenshot(item: PlaylistItemUI, file: File? = null, requestId: Int? = null, campaignId: String? = null) {
        val currentScreen = _screen.value ?: return
        val jwt = currentScreen.jwt ?: return 

        viewModelScope.launch(Dispatchers.IO) {
            var uploadFile: File? = null
            try {
                android.util.Log.d("ViewModelDebug", "🚀 Starting upload for requestId=$requestId")
                // A passed-in file is uploaded as it is; otherwise a new compressed capture is
                // taken. The request and campaign ids go along so the backend can match the upload
                // to a Pusher capture request.
                uploadFile = file ?: ScreenshotUtils.takeAndCompressScreenshot(appContext)
                if (uploadFile != null) {
                    android.util.Log.d("ViewModelDebug", "📁 File found: ${uploadFile.absolutePath}, exists=${uploadFile.exists()}, size=${uploadFile.length()} bytes")
                    
                    android.util.Log.d("ViewModelDebug", "📤 Calling ApiService.uploadPrivateScreenshot...")
                    val success = ApiService.uploadPrivateScreenshot(
                        player_id = currentScreen.id,
                        jwt = jwt,
                        file = uploadFile,
                        requestId = requestId,
                        campaignId = campaignId
                    )
                    // The success flag is only logged; a failed upload is neither retried nor
                    // reported back to the caller.
                    android.util.Log.d("ViewModelDebug", "🏁 ApiService.uploadPrivateScreenshot returned: $success")
                } else {
                    android.util.Log.e("ViewModelDebug", "❌ Failed to get/compress screenshot file")
                }
            } catch (e: Exception) {
                android.util.Log.e("ViewModelDebug", "❌ Exception in uploadScreenshot", e)
            } finally {
                // Only a screenshot taken here is deleted, whether or not the upload went through.
                // A file passed in by the caller is left alone.
                if (file == null) {
                    uploadFile?.delete()
                }
            }
        }
    }

    /**
     * Holds the running heartbeat loop. After the loop ends on its own it still holds the finished
     * job, which is why startHeartbeat tests isActive rather than null.
     */
    internal var heartbeatJob: Job? = null

    /**
     * Each pass gathers Wi-Fi signal, free storage and CPU temperature, sends them with the
     * heartbeat, checks that the screen still exists and reports location, then waits 15 seconds.
     */
    fun startHeartbeat(context: Context, screenId: Int, jwt: String) {
        // Prevent multiple loops
        if (heartbeatJob?.isActive == true) return

        android.util.Log.d("ScreenViewModel", "💓 Starting Heartbeat Loop with Health Monitoring")
        
        heartbeatJob = viewModelScope.launch {
            while (isActive) {
                try {
                    // Get Health Metrics
                    val signal = getWifiSignalStrength()
                    val storage = getAvailableStorage()
                    val temp = getCPUTemperature()

                    // Send Health Data via Heartbeat
                    repository.sendHeartbeat(
                        screenId = screenId,
                        jwt = jwt,
                        rssi = signal,
                        storage = storage,
                        temp = temp
                    )

                    // Verify Screen Still Exists
                    val checkResult = repository.verifyScreenStillExists()
                    
                    // A deleted screen or a player-id mismatch resets pairing and ends the loop
                    // for good; any other result keeps it running.
                    when (checkResult) {
                        is com.caltavia.shared.data.ScreenCheckResult.ScreenDeleted, 
                        is com.caltavia.shared.data.ScreenCheckResult.PlayerIdMismatch -> {
                            pairingViewModel.resetPairing()
                            return@launch
                        }
                        else -> { }
                    }

                    // Report Location
                    repository.reportLocationIfPaired(context)

                } catch (e: Exception) {
                    // Heartbeat failures are not critical; just log for debugging
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    // Cancellation is rethrown above so that stopHeartbeat and onCleared can end
                    // the loop. Any other failure only skips this pass, and the loop tries again
                    // after the delay.
                    android.util.Log.e("ScreenViewModel", "⚠️ Heartbeat failed: ${e.message}")
                }

                delay(15_000L)
            }
        }


    }



    /**
     * Cancels the loop and clears the reference, so a later startHeartbeat call starts a fresh
     * loop.
     */
    fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    // ------------------------------
    // Health Monitoring Helpers
    // ------------------------------
    private fun getWifiSignalStrength(): Int {
        return try {
            // On Android Q and later the value comes from the active network's capabilities, and
            // it is -1 when there is no active network or no capabilities. Older versions read the
            // RSSI from WifiManager's connection info, and any exception gives -1.
            val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                val network = cm.activeNetwork
                val caps = network?.let { cm.getNetworkCapabilities(it) }
                caps?.signalStrength ?: -1
            } else {
                @Suppress("DEPRECATION")
                val info = (appContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager).connectionInfo
                info.rssi
            }
        } catch (e: Exception) { -1 }
    }

    private fun getAvailableStorage(): Long {
        return try {
            // Returns the free space of the data partition in whole megabytes, rounded down. For
            // example, 262,144 free blocks of 4,096 bytes give 1,073,741,824 bytes, which is 1024.
            // Any exception gives 0.
            val stat = android.os.StatFs(android.os.Environment.getDataDirectory().path)
            (stat.availableBlocksLong * stat.blockSizeLong) / (1024 * 1024)
        } catch (e: Exception) { 0L }
    }

    private fun getCPUTemperature(): String {
        return try {
            // Reads the first line of thermal zone 0 and divides it by 1000, so a reading of 45000
            // becomes "45.0". No line or any failure, including a line that is not a number, gives
            // "N/A".
            val process = Runtime.getRuntime().exec("cat /sys/class/thermal/thermal_zone0/temp")
            val line = process.inputStream.bufferedReader().use { it.readLine() }
            process.destroy()
            if (line != null) (line.toFloat() / 1000).toString() else "N/A"
        } catch (e: Exception) { "N/A" }
    }
    /**
     * Holds the polling coroutine, which also owns the ScreenPollingFallback child, so cancelling
     * it stops both.
     */
    internal var pollingJob: Job? = null
    /**
     * Holds the item ids seen before a push-triggered reload. Null means no push refresh is
     * waiting to find its new item.
     */
    private var newContentSnapshot: Set<Int>? = null
    internal var hourlySyncJob: Job? = null
    /**
     * Used to register the network callback here and to unregister it in onCleared.
     */
    private val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Starts the minute ticker, the hourly re-sync and the network listener before the screen is
     * known; those tasks check _screen and do nothing until a screen is set.
     */
    init {
        viewModelScope.launch {
            while (isActive) {
                delay(60_000)
                _minuteTicker.value = System.currentTimeMillis()
            }
        }

        // Start the 1-hour safety re-sync task
        startHourlySyncTask()
        setupNetworkRestorationListener()

        // Load screen from local DB and setup only once at startup
        viewModelScope.launch {
            // The startup screen is taken from the local database. setupScreen runs here only when
            // the record is marked paired (isPaired == 1).
            try {
                val screenEntity = repository.getLocalScreen()
                _screen.value = screenEntity

                screenEntity?.let {
                    if (it.isPaired == 1) {
                        setupScreen(it)
                    }
                }
            } catch (e: Exception) {
                // Cancellation is passed on; any other failure leaves the screen as it was, and
                // finally still clears the loading flag.
                if (e is kotlinx.coroutines.CancellationException) throw e
                android.util.Log.e("ScreenViewModel", "❌ Failed to init ScreenViewModel", e)
            } finally {
                _isLoading.value = false
            }
        }

        // Also watch pairing state to setup when user pairs new screen
        viewModelScope.launch {
            // Any non-null screen emitted by pairing is set up. When this emits the same screen
            // that startup already set up, the id guard in setupScreen turns the second call into
            // a no-op.
            pairingViewModel.localScreen.collect { entity ->
                entity?.let { setupScreen(it) }
            }
        }
    }

    /**
     * Marks the playlist as not cached when a network is lost and reloads it once a network comes
     * back. wasDisconnected is captured by the callback, so the first onAvailable right after
     * registration does not trigger a reload.
     */
    private fun setupNetworkRestorationListener() {
        var wasDisconnected = false
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                android.util.Log.w("ScreenViewModel", "🔴 Network connection LOST.")
                wasDisconnected = true
                // Only isCached is turned off; the playlist items stay in place, so playback can
                // go on from local files.
                _cacheState.value = _cacheState.value.copy(isCached = false)
                _playlistMessage.value = "Network lost. Awaiting restore..."
            }

            override fun onAvailable(network: Network) {
                if (wasDisconnected) {
                    android.util.Log.i("ScreenViewModel", "🟢 Network RESTORED. Triggering full playlist re-sync...")
                    wasDisconnected = false
                    // Wait 5 seconds for DNS and WiFi stabilization before hitting the API
                    viewModelScope.launch {
                        // The delay runs before the reload, and the screen is read afterwards, so
                        // a screen set or cleared during the wait decides what gets reloaded.
                        delay(5000)
                        _screen.value?.let { reloadPlaylist(it.id) }
                    }
                }
            }
        }

        // Only networks with the internet capability trigger these callbacks.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        connectivityManager.registerNetworkCallback(request, networkCallback!!)
    }

    /**
     * Any earlier hourly job is cancelled first, so at most one hourly loop runs. The first
     * re-sync comes a full hour after start, and it only runs for a screen with a positive id.
     */
    private fun startHourlySyncTask() {
        hourlySyncJob?.cancel()
        hourlySyncJob = viewModelScope.launch {
            while (isActive) {
                delay(60 * 60 * 1000L) // Wait 1 hour

                android.util.Log.d("ScreenViewModel", "🕒 Hourly safety re-sync starting...")
                _screen.value?.let { screen ->
                    if (screen.id > 0) {
                        reloadPlaylist(screen.id)
                    }
                }
            }
        }
    }

    /**
     * The id of the screen whose Pusher channels, polling and heartbeat are running. It guards
     * against setting up the same screen twice.
     */
    internal var currentSetupScreenId: Int? = null

    /**
     * Setup has to run once per screen id: it starts the playlist observer, loads or fetches the
     * playlist, connects both Pusher channels, and starts polling and the heartbeat.
     */
    internal fun setupScreen(screen: ScreenEntity) {
        _screen.value = screen

        // Validate screen
        if (currentSetupScreenId == screen.id) {
            android.util.Log.d("ScreenViewModel", "⏭️ setupScreen skipped — already set up for screen ${screen.id}")
            return
        }
        // An invalid screen returns before its id is recorded, so a later valid record with the
        // same id can still be set up.
        if (screen.userId.isBlank() || screen.jwt.isNullOrEmpty()) {
            android.util.Log.e("ScreenViewModel", "⚠️ Invalid screen — missing userId or JWT")
            return
        }
        currentSetupScreenId = screen.id
        android.util.Log.d("ScreenViewModel", "✅ Setting up screen ${screen.name} (id=${screen.id})")


        // Observe local changes & render to UI
        observePlaylist(screen.id)

        // Load cached playlist immediately if exists, otherwise trigger an automatic reload
        viewModelScope.launch(Dispatchers.IO) {
            // A non-empty cached playlist is shown at once as fully cached without any network
            // call. Only an empty cache falls through to a full reload.
            val localPlaylist = repository.getLocalPlaylist(screen.id)
            if (localPlaylist.isNotEmpty()) {
                android.util.Log.d("ScreenViewModel", "💾 Found cached playlist: ${localPlaylist.size} items")
                _playlistItems.value = localPlaylist.map { it.toUI(screen.userId) }
                _cacheState.value = CacheState(isCaching = false, progress = 100, isCached = true)
                _playlistMessage.value = null
            } else {
                android.util.Log.d("ScreenViewModel", "📭 No cached playlist found — triggering automatic reload")
                reloadPlaylist(screen.id)
            }
        }


        // Connect to Pusher user channel to get notified when playlist/content changes.
        PusherManager.connectToUserChannel(
            userId       = screen.userId,
            jwt          = screen.jwt,
            pusherKey    = screen.pusherKey,
            pusherCluster = screen.pusherCluster,
            category     = screen.category,
            onNewContent = { pushData ->
                android.util.Log.d("ScreenViewModel", "🆕 New content received: $pushData")
            },
            onPlaylistUpdated = { _ ->
                android.util.Log.d("ScreenViewModel", "🔔 Playlist update event received from Pusher")
                reloadPlaylist(screen.id, trackNewItems = true)
            }
        )

        // Also connect to the screen channel for remote delete signal
        PusherManager.connectToScreenChannel(
            screenId = screen.id,
            pusherKey = screen.pusherKey,
            pusherCluster = screen.pusherCluster,
            onScreenDeleted = {
                android.util.Log.d("ScreenViewModel", "🧹 Remote delete detected → wiping data")
                viewModelScope.launch {
                    // The handler is given this view model and the deleted screen, and Pusher is
                    // disconnected only after the handler's run returns.
                    ScreenDeletedHandler(this@ScreenViewModel, screen).run()
                    PusherManager.disconnect()
                }
            },
            onPlaylistUpdated = {
                android.util.Log.d("ScreenViewModel", "🔔 Playlist update received from screen channel")
                reloadPlaylist(screen.id, trackNewItems = true)
            },
            onCaptureScreenshot = { id, target, campaignId ->
                android.util.Log.d("ScreenViewModel", "📸 Capture requested via Pusher. ID=$id, Target: ${target ?: "Immediate"}, Campaign: $campaignId")
                _pusherScreenshotRequest.value = Triple(id, target, campaignId ?: "")
            },
            onReboot = {
                android.util.Log.i("ScreenViewModel", "🔄 Remote Reboot triggered via Pusher")
                restartApp()
            }
        )

        // Start polling fallback for missed Pusher messages
        startPollingFallback(screen.id)
        // The heartbeat is started last and uses the JWT of this screen. If a loop is already
        // active, it keeps its earlier screen id and JWT.
        startHeartbeat(appContext, screen.id, screen.jwt)
    }

    /**
     * Each new screen cancels the previous poller, so only one fallback runs at a time.
     */
    private fun startPollingFallback(screenId: Int) {
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch(Dispatchers.IO) {
            // The fallback runs as a child of the polling job and gets that job's scope.
            launch { ScreenPollingFallback(screenId, this@ScreenViewModel).run(this) }
            while (isActive) {
                // Poll every 5 minutes (300,000 ms)
                delay(5 * 60 * 1000L)
                
                try {
                    android.util.Log.d("ScreenViewModel", "🔄 Polling fallback: checking for playlist updates...")
                    // reloadPlaylist only launches its own job and returns at once, so this catch
                    // sees only errors raised while starting the reload, not errors from the
                    // download.
                    reloadPlaylist(screenId)
                } catch (e: Exception) {
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    android.util.Log.e("ScreenViewModel", "❌ Polling fallback failed: ${e.message}")
                }
            }
        }
    }


    /**
     * Holds the reload currently running. Starting a new reload cancels it, including a failed one
     * that is waiting to retry.
     */
    private var cachingJob: Job? = null

    /**
     * Set when a reload arrives while caching is in progress. The running job checks it once it
     * finishes and starts a single follow-up, so any number of reloads queued during one download
     * collapse into one.
     */
    @Volatile
    private var pendingReload = false

    /**
     * Calculates if a playlist item is currently within its scheduled date range.
     * Compares start/end dates against the device's current system date.
     */
    fun isItemActive(item: PlaylistItemUI): Boolean {
        val cal = Calendar.getInstance()
        val today = cal.time

        // Both dates are read in yyyy-MM-dd form in the device time zone, so each one is midnight
        // at the start of that day.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        // Both dates are parsed before either is checked, so an unreadable start or end date skips
        // both checks and the item counts as active.
        try {
            val startDate = item.startDate?.let { sdf.parse(it) }
            val endDate = item.endDate?.let { sdf.parse(it) }

            // Check start date (don't play if not yet started)
            if (startDate != null && today.before(startDate)) {
                return false
            }

            // Check end date (don't play if already expired)
            if (endDate != null) {
                // Set cal to end of day to include today's date as valid
                val endOfDayCal = Calendar.getInstance().apply {
                    // Midnight of the end date plus one day is the end of that date, so the item
                    // stays active for the whole of its last day and drops out just after the
                    // following midnight.
                    time = endDate
                    add(Calendar.DAY_OF_YEAR, 1)
                }
                if (today.after(endOfDayCal.time)) {
                    return false
                }
            }
        } catch (e: Exception) {
             android.util.Log.e("ScreenViewModel", "Error parsing dates for item ${item.id}", e)
        }

        return true
    }

    /**
     * The launch intent is started from the application context, which needs
     * FLAG_ACTIVITY_NEW_TASK; CLEAR_TASK drops the old task. The process then exits, so the
     * relaunch starts in a new process. Any exception is logged and the app keeps running.
     */
    private fun restartApp() {
        try {
            val packageManager = appContext.packageManager
            val intent = packageManager.getLaunchIntentForPackage(appContext.packageName)
            intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            appContext.startActivity(intent)
            Runtime.getRuntime().exit(0)
        } catch (e: Exception) {
            android.util.Log.e("ScreenViewModel", "❌ Failed to restart app: ${e.message}")
        }
    }

    /**
     * Triggers a playlist reload from the repository.
     * Non-blocking: runs in background and updates UI state as they arrive.
     */
    @Synchronized
    fun reloadPlaylist(screenId: Int, trackNewItems: Boolean = false) {
        // If we just received a new push notification, snapshot current items
        // IDs so we can detect the newly added one after reload.
        if (trackNewItems && newContentSnapshot == null) {
            // The snapshot is taken only when none is pending, so several pushes before a reload
            // completes are all compared with the ids from before the first push.
            newContentSnapshot = _playlistItems.value.map { it.id }.toSet()
        }

        // If caching is already in progress, don't interrupt it — just queue one retry
        if (_cacheState.value.isCaching) {
            // While a download runs, a call only queues itself, and tracking is kept if any queued
            // call asked for it. The running job starts the follow-up when it finishes.
            pendingReload = true
            if (trackNewItems) pendingTrackNewItems = true
            return
        }
        pendingReload = false

        cachingJob?.cancel()
        // Progress is reported from 0 to 100 through the callback while the repository clears and
        // reloads the playlist for this screen.
        cachingJob = viewModelScope.launch {
            var success = false
            try {
                _cacheState.value = CacheState(isCaching = true, progress = 0, isCached = false)
                _playlistMessage.value = "Updating playlist..."
                
                val items = repository.clearAndReloadPlaylist(screenId) { progress ->
                    _cacheState.value = _cacheState.value.copy(isCaching = true, progress = progress)
                }

                // An empty result counts as a success: the list is cleared and the cache state is
                // reset. It still runs any queued reload, and any new-item snapshot is left for a
                // later reload to use.
                if (items.isEmpty()) {
                    _playlistItems.value = emptyList()
                    _playlistMessage.value = "No playlist assigned yet"
                    _cacheState.value = CacheState(isCaching = false, progress = 0, isCached = false)
                    success = true
                    if (pendingReload) {
                        pendingReload = false
                        reloadPlaylist(screenId, trackNewItems = pendingTrackNewItems)
                        pendingTrackNewItems = false
                    }
                    return@launch
                }
                
                val currentUserId = _screen.value?.userId ?: ""
                // The user id is read from the current screen; if no screen is set, an empty
                // string is used.
                _playlistItems.value = items.map { it.toUI(currentUserId) }






                // After playlist refresh from Pusher, figure out which item is new
                // so the player can jump to it instead of continuing from index 0.
                newContentSnapshot?.let { snapshot ->
                    val newlyAdded = items.firstOrNull { it.id !in snapshot }
                    // For example, if the ids before the push were 1, 2 and 3 and the reload
                    // returns 1, 2, 4 and 3, the first item missing from the snapshot is 4, so the
                    // player jumps to 4. If nothing is new the value is -1, and the snapshot is
                    // cleared either way.
                    _pendingJumpToItemId.value = newlyAdded?.id ?: -1
                    newContentSnapshot = null
                }

                // Brief pause before marking the cache ready
                delay(2000)
                // isCaching turns false here, after the short pause, so reloads that arrive during
                // the pause are still only queued.
                _cacheState.value = CacheState(isCaching = false, progress = 100, isCached = true)
                _playlistMessage.value = null

                // If another reload was queued while we were caching, run it now
                success = true
                if (pendingReload) {
                    pendingReload = false
                    // The follow-up starts after isCaching is already false, so it launches at
                    // once and replaces this job; the queued tracking flag is read before it is
                    // reset.
                    reloadPlaylist(screenId, trackNewItems = pendingTrackNewItems)
                    pendingTrackNewItems = false
                }
            } catch (e: Exception) {
                // Cancellation by a newer reload is rethrown so the replaced job stops without
                // running the error handling or the retry.
                if (e is kotlinx.coroutines.CancellationException) throw e
                // Fail-safe: never stay stuck on Loading
                _cacheState.value = _cacheState.value.copy(isCaching = false)
                
                // Set message to error only if we don't have data
                if (_playlistItems.value.isEmpty()) {
                    // Existing items are kept on failure; only an empty playlist shows the error
                    // and loses its cached mark.
                    _playlistMessage.value = "Error updating playlist"
                    _cacheState.value = _cacheState.value.copy(isCached = false)
                }

                // 🔁 AUTO-RETRY: wait and try again
                delay(30_000)
            }

            // 🔄 Retry after a failed reload
            if (!success && isActive) {
                // After a failure the reload runs again after a 30-second wait, without item
                // tracking. A reload started by anything else during the wait cancels this job and
                // so also cancels the retry.
                reloadPlaylist(screenId)
            }
        }
    }

    /**
     * Records whether any reload queued during a download asked to track new items, so the single
     * follow-up still finds the newly added item.
     */
    @Volatile
    private var pendingTrackNewItems = false

    private var playlistObserverJob: Job? = null

    fun observePlaylist(screenId: Int) {
        // Only the screen set up last is observed; an earlier screen's collector stops here.
        playlistObserverJob?.cancel()
        // Every emission from the repository's flow replaces the whole playlist, using the current
        // screen's user id or an empty string when no screen is set.
        playlistObserverJob = viewModelScope.launch {
            repository.observePlaylist(screenId).collect { items ->
                val currentUserId = _screen.value?.userId ?: ""
                _playlistItems.value = items.map { it.toUI(currentUserId) }
            }
        }
    }

    /**
     * viewModelScope is cancelled with the view model, which ends the ticker and observer too. The
     * network callback and the Pusher connection are outside that scope, so they are released here
     * by hand.
     */
    override fun onCleared() {
        super.onCleared()
        heartbeatJob?.cancel()
        cachingJob?.cancel()
        pollingJob?.cancel()
        hourlySyncJob?.cancel()
        networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        PusherManager.disconnect()
    }
    /**
     * A local path is kept only if its file still exists, so the UI gets null instead of a path to
     * a missing file.
     */
    internal fun PlaylistItemEntity.toUI(userId: String) = PlaylistItemUI(
        id = id,
        screenId = screenId,
        mediaId = mediaId,
        campaignId = campaignId,
        userId = userId,
        title = title,
        type = type,
        url = url,
        duration = duration,
        localPath = localPath?.takeIf { File(it).exists() },
        startDate = startDate,
        endDate = endDate
    )
    /**
     * Shows the stored playlist as fully cached when there is one. An empty store leaves all state
     * as it was, and errors other than cancellation are ignored.
     */
    suspend fun loadCachedPlaylist(screenId: Int) {
        try {
            val localPlaylist = repository.getLocalPlaylist(screenId)
            if (localPlaylist.isNotEmpty()) {
                val currentUserId = _screen.value?.userId ?: ""
                _playlistItems.value = localPlaylist.map { it.toUI(currentUserId) }
                _cacheState.value = CacheState(isCaching = false, progress = 100, isCached = true)
                _playlistMessage.value = null
            }
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            // Silent fail
        }
    }
}
