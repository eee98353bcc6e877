/*
 * Pairs this screen with a user account, using a stored screen when one exists and a fresh pairing
 * code otherwise. On creation it reads the repository and either restores the paired state or
 * calls startPairing. A new code starts a countdown and two confirmation paths, a Pusher channel
 * callback and a three-second polling loop, which both lead to handleSuccessfulPair. That method
 * marks the screen paired, fetches its data until it arrives, sets the API category and sends the
 * device location. An atomic flag makes repeat startPairing calls return while a request is
 * outstanding, and Compose state fields report progress to the UI.
 */
package com.caltavia.shared.viewmodel

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caltavia.shared.data.PlatformPreference
import com.caltavia.shared.data.ScreenEntity
import com.caltavia.shared.data.ScreenRepository
import com.caltavia.shared.network.ApiService
import com.caltavia.shared.network.LocationHelper
import com.caltavia.shared.network.PusherManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The repository supplies the stored screen and the Android context used for the player id and
 * location lookups.
 */
class PairingViewModel(
    private val repository: ScreenRepository
) : ViewModel() {

    private val TAG = "PairingViewModel"

    val pairingCode: MutableState<String?>       = mutableStateOf<String?>(null)
    val pairingUrl: MutableState<String?>        = mutableStateOf<String?>(null)
    val errorMessage: MutableState<String?>      = mutableStateOf<String?>(null)
    /**
     * Seconds left before the current code expires, counted down from the server's expires_in.
     */
    val remainingTime: MutableState<Int>         = mutableStateOf(0)
    val isPaired: MutableState<Boolean>          = mutableStateOf(false)
    /**
     * Both loading flags start true so the UI waits until the stored screen has been read in init.
     */
    val isLoading: MutableState<Boolean>         = mutableStateOf(true)
    val isCheckingPairedState: MutableState<Boolean> = mutableStateOf(true)
    val screenId: MutableState<Int?>             = mutableStateOf<Int?>(null)
    val userId: MutableState<String?>            = mutableStateOf<String?>(null)

    private val _localScreen = MutableStateFlow<ScreenEntity?>(null)
    val localScreen: StateFlow<ScreenEntity?> = _localScreen

    // ── Guard — prevents duplicate pairing flows ───────────────────────────
    private val isPairingInProgress = AtomicBoolean(false)
    /**
     * Holds the polling loop for the current code, so a newer code can cancel the older loop.
     */
    private var pairingPollJob: Job? = null

    // ── Init ───────────────────────────────────────────────────────────────

    init {
        viewModelScope.launch {
            isLoading.value            = true
            isCheckingPairedState.value = true
            try {
                val saved = repository.getLocalScreen()
                Log.d(TAG, "🔍 DB read result: saved=$saved, isPaired=${saved?.isPaired}")

                // The stored paired flag is an integer, and only the value 1 counts as paired.
                if (saved != null && saved.isPaired == 1) {
                    Log.d(TAG, "✅ Found paired screen in DB: ${saved.id}")
                    saved.category?.let { category ->
                        Log.d(TAG, "🔀 Configuring API base for category: $category")
                        // The category is applied before the paired state is shown, so later API
                        // calls use that category's base.
                        ApiService.useCategory(category)
                    }
                    _localScreen.value = saved
                    screenId.value     = saved.id
                    isPaired.value     = true
                } else {
                    // startPairing launches its own coroutine, so the finally block clears the
                    // loading flags before a code has arrived.
                    startPairing()
                }
            } catch (e: Exception) {
                // On a read error nothing is restored and no pairing starts; only the loading
                // flags are cleared.
                Log.e(TAG, "DB Read Error", e)
            } finally {
                isCheckingPairedState.value = false
                isLoading.value             = false
            }
        }
    }

    // ── Pairing flow ───────────────────────────────────────────────────────

    fun startPairing() {
        // While the flag is set, extra calls return at once, so two codes are never requested
        // together.
        if (isPairingInProgress.get()) {
            Log.d(TAG, "⏳ Pairing already in progress — skipping duplicate call")
            return
        }
        isPairingInProgress.set(true)

        viewModelScope.launch {
            try {
                val playerId = PlatformPreference.getPlayerId(repository.context)
                val response = ApiService.createPair(playerId)
                val code = response.optString("pairing_code")
                // optString gives an empty string for a missing key, and ifEmpty turns that into
                // null so the check below throws.
                pairingCode.value = code.ifEmpty { null }
                pairingUrl.value  = response.optString("pairing_url", null)
                // A missing expires_in falls back to 300 seconds, which makes the countdown last
                // five minutes.
                val expiresIn     = response.optInt("expires_in", 300)

                if (pairingCode.value == null) throw Exception("Invalid response format")

                startCountdown(expiresIn)
                // The code cannot be null here because the check above has already thrown in that
                // case.
                waitForPairingConfirmation(pairingCode.value!!)

            } catch (e: Exception) {
                errorMessage.value = "Error creating pair: ${e.message}"
                // The flag is cleared here only on failure; on success it stays set until pairing
                // completes or the code expires.
                isPairingInProgress.set(false)
            }
        }
    }

    fun resetPairing() {
        viewModelScope.launch {
            Log.d(TAG, "🔄 Resetting to unpaired state")
            // The stored screen is cleared and the flag is reset first, so the startPairing call
            // below is not skipped.
            repository.clearLocalScreen()
            isPaired.value       = false
            _localScreen.value   = null
            pairingCode.value    = ""
            errorMessage.value   = null
            isPairingInProgress.set(false)
            startPairing()
        }
    }

    private fun waitForPairingConfirmation(pairingCode: String) {
        // Pusher path
        PusherManager.connectToPairingChannel(pairingCode) { payload ->
            val sid = payload.optInt("screen_id")
            val uid = payload.optString("user_id")
            // optInt gives 0 for a missing screen_id, so sid > 0 ignores incomplete payloads.
            if (sid > 0 && uid.isNotEmpty() && !isPaired.value) {
                handleSuccessfulPair(sid, uid)
            }
        }

        // Polling fallback; the loop of an earlier, expired code stops here
        pairingPollJob?.cancel()
        // The loop ends as soon as isPaired turns true, whichever path set it.
        pairingPollJob = viewModelScope.launch {
            while (!isPaired.value) {
                try {
                    val status = ApiService.checkPairingStatus(pairingCode)
                    if (status.optString("status") == "paired") {
                        handleSuccessfulPair(
                            status.optInt("screen_id"),
                            status.optString("user_id")
                        )
                        break
                    }
                } catch (e: Exception) {
                    // ignored; retry after the delay
                }
                // The three-second wait runs after a failed request and after any status other
                // than paired.
                delay(3000)
            }
        }
    }

    private fun handleSuccessfulPair(screenId: Int, userId: String) {
        viewModelScope.launch {
            // Checked on the main thread with no suspension before isPaired is set, so the channel
            // callback and the polling loop cannot both get past it.
            if (isPaired.value) return@launch  // already handled, skip
            try {
                isPaired.value       = true
                this@PairingViewModel.screenId.value = screenId
                this@PairingViewModel.userId.value   = userId

                // getOrFetchScreen gives null when the fetch fails on a device with no stored
                // screen, so the fetch is tried again every three seconds until it succeeds.
                var screen = repository.getOrFetchScreen(screenId)
                while (screen == null) {
                    delay(3000)
                    screen = repository.getOrFetchScreen(screenId)
                }
                _localScreen.value = screen

                // Set correct API base for new pairing
                screen.category?.let { category ->
                    ApiService.useCategory(category)
                }

                // A location is sent only when the screen has a non-empty jwt and LocationHelper
                // returns a (lat, lng) pair.
                screen.jwt?.takeIf { it.isNotEmpty() }?.let { jwt ->
                    LocationHelper.getCurrentLocation(repository.context)
                        ?.let { (lat, lng) ->
                            ApiService.sendLocation(screen.id, jwt, lat, lng)
                        }
                }

            } catch (e: Exception) {
                // isPaired stays true after an error here, so the screen is treated as paired even
                // if the screen data was not stored.
                Log.e(TAG, "❌ Error saving paired screen: ${e.message}")
            } finally {
                // The flag is cleared whether this succeeds or fails, so a later reset can start
                // pairing again.
                isPairingInProgress.set(false)
            }
        }
    }

    /**
     * Takes one step per second, so expires_in 300 gives about 300 steps of one second each,
     * unless isPaired stops it sooner.
     */
    private fun startCountdown(seconds: Int) {
        viewModelScope.launch {
            remainingTime.value = seconds
            while (remainingTime.value > 0 && !isPaired.value) {
                delay(1000)
                remainingTime.value -= 1
            }
            // On expiry the flag is cleared so that startPairing goes on to request a new code; a
            // confirmed pairing skips this.
            if (!isPaired.value) {
                isPairingInProgress.set(false)
                startPairing() // request a new pairing code on expiry
            }
        }
    }
}
