package com.caltavia.shared.viewmodel

import android.util.Log
import com.caltavia.shared.data.ScreenEntity
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector for the local screen record.
 * Sets up a paired screen, or clears the current setup screen id when the record is gone.
 */
class ScreenEntityCollector(private val viewModel: ScreenViewModel) : FlowCollector<ScreenEntity?> {
    override suspend fun emit(entity: ScreenEntity?) {
        // A record that exists but is not paired changes nothing here; only a missing record
        // clears the setup id.
        if (entity != null && entity.isPaired == 1) {
            Log.d("ScreenViewModel", "🎉 New paired screen detected")
            viewModel.setupScreen(entity)
        } else if (entity == null) {
            viewModel.currentSetupScreenId = null
        }
    }
}
