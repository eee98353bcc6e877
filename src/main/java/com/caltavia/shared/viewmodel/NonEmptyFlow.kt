package com.caltavia.shared.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow wrapper that provides a boolean stream indicating if the playlist is non-empty.
 */
internal class NonEmptyFlow(
    private val source: Flow<List<*>>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect starts a fresh collection of source.
        source.collect(NonEmptyCheckCollector(collector))
    }
}
