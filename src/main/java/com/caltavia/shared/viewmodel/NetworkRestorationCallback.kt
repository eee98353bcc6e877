package com.caltavia.shared.viewmodel

import android.util.Log
import androidx.lifecycle.viewModelScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Listens for network connectivity changes.
 * When the device goes offline and then comes back online, we trigger a full playlist
 * re-sync after a 2-second delay.
 */
class NetworkRestorationCallback(
    private val wasOffline: Ref.BooleanRef,
    private val viewModel: ScreenViewModel
) : android.net.ConnectivityManager.NetworkCallback() {

    override fun onLost(network: android.net.Network) {
        wasOffline.element = true
    }

    override fun onAvailable(network: android.net.Network) {
        // Reloads only after onLost has set the flag. The flag is cleared first, so further
        // onAvailable calls without a new loss do not reload.
        if (wasOffline.element) {
            wasOffline.element = false
            Log.i("ScreenViewModel", "🌐 Network Restored: Triggering full playlist re-sync")
            viewModel._screen.value?.let { s ->
                if (s.id > 0) {
                    viewModel.viewModelScope.launch {
                        delay(2000) // 2 second delay
                        viewModel.reloadPlaylist(s.id)
                    }
                }
            }
        }
    }
}
