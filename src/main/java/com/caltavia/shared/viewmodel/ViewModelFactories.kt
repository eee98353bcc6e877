package com.caltavia.shared.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.caltavia.shared.data.ScreenRepository

class PairingViewModelFactory(private val repository: ScreenRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = PairingViewModel(repository) as T
}

class ScreenViewModelFactory(
    private val context: Context,
    private val repo: ScreenRepository,
    private val pairingViewModel: PairingViewModel
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ScreenViewModel(context, repo, pairingViewModel) as T
}
