/*
 * Plays a bundled intro clip, then picks a loading, error, pairing or playback view from the
 * pairing and screen view model states. One database-backed repository, remembered across
 * recompositions, is handed to both view model factories, and the screen view model also receives
 * the pairing view model. Flows and Compose states from both are read as state, so any change
 * recomposes the selection below. The intro flag is local remembered state set only by the
 * player's finish callback, so none of the pairing or player views appear until the clip ends.
 */
package com.caltavia.shared.ui

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caltavia.shared.DeviceProfile
import com.caltavia.shared.data.AppDatabase
import com.caltavia.shared.data.PlaylistItemUI
import com.caltavia.shared.data.ScreenRepository
import com.caltavia.shared.network.ApiService
import com.caltavia.shared.viewmodel.PairingViewModel
import com.caltavia.shared.viewmodel.PairingViewModelFactory
import com.caltavia.shared.viewmodel.ScreenViewModel
import com.caltavia.shared.viewmodel.ScreenViewModelFactory

/**
 * Composable that manages the pairing process and player flow.
 *
 * Behavior summary:
 * - Always shows a startup video (based on device profile).
 * - Once intro finishes → switches to pairing or player logic depending on pairing state.
 */
@Composable
fun PairingOrPlayerScreen(profile: DeviceProfile) {
    val context = LocalContext.current
    // Remembered so the database lookup and the repository below are made once per composition
    // entry, not on every recomposition.
    val database = remember { AppDatabase.getDatabase(context) }
    val repository = remember { ScreenRepository(context, ApiService, database.screenDao(), database.playlistItemDao()) }

    // viewModel returns the instance already held by the current ViewModelStoreOwner if one
    // exists, so the factory is used only on first creation.
    val pairingViewModel: PairingViewModel = viewModel(
        factory = PairingViewModelFactory(repository)
    )

    // The screen view model takes the application context rather than the composable's context,
    // and shares the pairing view model created just above.
    val screenViewModel: ScreenViewModel = viewModel(
        factory = ScreenViewModelFactory(
            context = context.applicationContext,
            repo = repository,
            pairingViewModel = pairingViewModel
        )
    )

    // ----------------------------------------------------------
    // STATES
    // ----------------------------------------------------------
    val localScreen by pairingViewModel.localScreen.collectAsState()
    val playlistMessage by screenViewModel.playlistMessage.collectAsState()
    val currentScreen by screenViewModel.screen.collectAsState()
    // These are Compose State values delegated with by, so reading them here subscribes this
    // composable to their changes.
    val isLoading by pairingViewModel.isLoading
    val isPaired by pairingViewModel.isPaired
    val pairingCode by pairingViewModel.pairingCode
    val remainingTime by pairingViewModel.remainingTime
    val error by pairingViewModel.errorMessage

    // ----------------------------------------------------------
    // Startup Intro Video (based on device type)
    // ----------------------------------------------------------
    var introFinished by remember { mutableStateOf(false) }

    // Select correct startup video
    val startupVideo = when {
        // Checked top to bottom: a TV in portrait gets the TV portrait clip, and a mobile device
        // in portrait also gets the TV portrait clip via the fifth branch.
        profile.isTv() && profile.isPortrait() -> "vypa_Tv_video_P.mp4"
        profile.isTv() && profile.isLandscape() -> "vypa_Tv_video_L.mp4"
        profile.isTablet() && profile.isPortrait() -> "vypa_Tab_video_P.mp4"
        profile.isTablet() && profile.isLandscape() -> "vypa_Tab_video_L.mp4"
        // Any profile matching none of the branches above, such as mobile in landscape, falls to
        // the TV landscape clip.
        profile.isMobile() && profile.isPortrait() -> "vypa_Tv_video_P.mp4"
        else -> "vypa_Tv_video_L.mp4"
    }

    // ----------------------------------------------------------
    // UI FLOW
    // ----------------------------------------------------------
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // Always show startup video first
        if (!introFinished) {
            val videoUrl = "asset:///$startupVideo"
            // Built inline as a playlist item so the same PlayerScreen used for normal playback
            // can show the intro.
            val startupMedia = PlaylistItemUI(
                id = -1,
                mediaId = "startup_video",
                userId = "system",
                title = "Startup Video",
                type = "video",
                url = videoUrl,
                duration = 0
            )

            PlayerScreen(
                profile = profile,
                item = startupMedia,
                onFinished = remember(startupVideo) {
                    {
                        // Flipping this state recomposes the Box into the else branch; nothing in
                        // this composable sets it back to false.
                        introFinished = true
                        Log.d("PairingOrPlayerScreen", "✅ Intro video finished ($startupVideo) — transitioning to app logic")
                    }
                }
            )
        }

        // Once intro is done, start actual logic (loading, pairing, player)
        else {
            Log.d("PairingOrPlayerScreen", "Transitioning: isPaired=$isPaired, isLoading=$isLoading")

            // Order sets precedence: loading wins over an error, and an error is shown even when
            // pairing state would otherwise select a branch.
            when {
                isLoading -> LoadingScreen("LOADING...")

                error != null -> ErrorScreen(
                    message = "Unable to Generate Pairing Code",
                    onRetry = remember(pairingViewModel) { { pairingViewModel.resetPairing() } }
                )

                !isPaired -> PairingScreen(pairingCode, remainingTime)

                // Even if not loading anymore, hold here until we truly have a screen object
                isPaired -> {
                    // The screen held by the pairing view model is preferred; the screen view
                    // model's screen is used only when that is null.
                    val screen = localScreen ?: currentScreen
                    if (screen != null) {
                        // Runs during composition, so it is repeated on each recomposition while a
                        // screen with a non-null category is present.
                        screen.category?.let { ApiService.useCategory(it) }
                        PlayerContainer(
                            screenViewModel = screenViewModel,
                            screenId = screen.id
                        )
                    } else {
                        // Still waiting for a screen - keep showing loader
                        LoadingScreen("LOADING PLAYLIST...")
                    }
                }
            }
        }
    }
}
