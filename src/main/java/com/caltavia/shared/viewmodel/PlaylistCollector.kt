package com.caltavia.shared.viewmodel

import com.caltavia.shared.data.PlaylistItemEntity
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector for playlist items.
 * When a non-empty list arrives, it maps the items to PlaylistItemUI and updates the UI state.
 */
class PlaylistCollector(private val viewModel: ScreenViewModel) : FlowCollector<List<PlaylistItemEntity>> {
    override suspend fun emit(value: List<PlaylistItemEntity>) {
        // An empty list is skipped, so the last shown items stay instead of being cleared.
        if (value.isNotEmpty()) {
            // With no screen loaded, items are mapped with an empty user id.
            val uid = viewModel._screen.value?.userId ?: ""
            viewModel._playlistItems.value = value.map { with(viewModel) { it.toUI(uid) } }
        }
    }
}
