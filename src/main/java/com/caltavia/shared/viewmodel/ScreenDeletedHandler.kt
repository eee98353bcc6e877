package com.caltavia.shared.viewmodel

import com.caltavia.shared.data.ScreenEntity

/**
 * Handles a screen that was deleted remotely.
 * Cancels the heartbeat, polling and hourly sync jobs, clears the in-memory playlist and
 * cache state, and resets to pairing mode.
 */
class ScreenDeletedHandler(
    private val viewModel: ScreenViewModel,
    private val screenEntity: ScreenEntity
) {
    suspend fun run() {
        // If this call throws, no job is cancelled and none of the state below is reset.
        viewModel.repository.handleScreenDeleted(screenEntity.id)
        // Null jobs are skipped. cancel only requests cancellation and does not wait for the job
        // to finish.
        viewModel.heartbeatJob?.cancel()
        viewModel.pollingJob?.cancel()
        viewModel.hourlySyncJob?.cancel()
        viewModel._playlistItems.value = emptyList()
        viewModel._playlistMessage.value = "This screen was deleted remotely"
        viewModel._cacheState.value = CacheState(false, 0, false)
        viewModel._screen.value = null
        viewModel.currentSetupScreenId = null
        viewModel.pairingViewModel.resetPairing()
    }
}
