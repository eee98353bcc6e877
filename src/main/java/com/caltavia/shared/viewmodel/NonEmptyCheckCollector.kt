package com.caltavia.shared.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that maps the playlist list to non-empty state.
 * It receives the playlist and emits true if it contains items.
 */
internal class NonEmptyCheckCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<List<*>> {
    override suspend fun emit(value: List<*>) {
        // Emits for every list, so repeated lists send the same value again.
        collector.emit(value.isNotEmpty())
    }
}
