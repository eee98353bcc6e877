/*
 * Runs a full-screen kiosk activity that keeps the display awake, hides the system bars, ignores
 * the back button and shows the pairing or player Compose screen for the detected device profile.
 * onCreate sets the window flags, tries to raise the system screen timeout and creates a wake
 * lock, then sets the content and asks for location permission. onResume acquires the wake lock
 * and onPause releases it. Immersive mode is applied again after each recomposition, on resume and
 * when focus returns. Five quick taps in the top-left corner open the PIN dialog at the end of the
 * file, which on a match shows the bars again and finishes the activity.
 */
package com.caltavia.shared

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.appcompat.app.AlertDialog
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.caltavia.shared.ui.PairingOrPlayerScreen

class PlayerActivity : ComponentActivity() {

    /**
     * Created in onCreate and stays null if creation threw; the safe calls in onResume and onPause
     * then skip it.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * hasLocationPermission needs both of these granted, not just one.
     */
    private val locationPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    // 🔥 Disable power saving
    @OptIn(ExperimentalComposeUiApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 🔥 FLAG_KEEP_SCREEN_ON (Always Active)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 🔥 System Screen Timeout (Requires WRITE_SETTINGS)
        try {
            // canWrite exists from API 23; below that the write is tried directly and any failure
            // lands in the catch.
            val hasPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Settings.System.canWrite(this)
            } else {
                true
            }
            
            if (hasPermission) {
                // Changes a system-wide setting measured in milliseconds, not just this window,
                // and nothing in this class sets it back.
                Settings.System.putInt(
                    contentResolver,
                    Settings.System.SCREEN_OFF_TIMEOUT,
                    Integer.MAX_VALUE
                )
                Log.d("PlayerActivity", "✅ System Screen Timeout set to MAX_VALUE")
            } else {
                Log.w("PlayerActivity", "⚠️ WRITE_SETTINGS not granted. Using FLAG_KEEP_SCREEN_ON only.")
            }
        } catch (e: Exception) {
            Log.e("PlayerActivity", "❌ Failed to set system screen timeout", e)
        }

        // 🔥 WakeLock (Dynamic Acquisition)
        try {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            // Only created here; it is held only between onResume and onPause. ON_AFTER_RELEASE
            // keeps the screen on a little longer after each release.
            wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE,
                "Vypa::SignageWakeLock"
            )
        } catch (e: Exception) {
            Log.e("PlayerActivity", "❌ Failed to create WakeLock", e)
        }

        // Enable EdgeToEdge for full control
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Used only for the log line; the content detects the profile again on its own.
        val profile = DeviceProfileDetector.detect(this)
        Log.d("PlayerActivity", "Profile: ${profile.runtimeTag()}")

        setContent {
            val context = LocalContext.current
            
            // Hidden Admin Exit PIN state
            var clickCount by remember { mutableStateOf(0) }
            var lastTapTime by remember { mutableStateOf(0L) }

            // Re-apply immersive mode whenever the screen recomposes
            SideEffect {
                enterImmersiveMode()
            }

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInteropFilter { event ->
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            // Hidden exit gesture: tap top-left corner 5 times
                            if (event.x < 200 && event.y < 200) {
                                val currentTime = System.currentTimeMillis()
                                // Taps at 0, 1000, 2000, 3000 and 4000 ms are each under 1500 ms
                                // apart, so the count reaches 5 and the dialog opens; a gap of
                                // 1600 ms sets it back to 1.
                                if (currentTime - lastTapTime < 1500) {
                                    clickCount++
                                } else {
                                    clickCount = 1
                                }
                                lastTapTime = currentTime

                                if (clickCount >= 5) {
                                    // Reset before the dialog opens so the next series of taps
                                    // starts from zero.
                                    clickCount = 0
                                    showExitPinDialog(context)
                                }
                            }
                        }
                        // Returns true for every event, including taps outside the corner.
                        true // Consume touch events to prevent passing through
                    },
                contentAlignment = Alignment.TopStart
            ) {
                PairingOrPlayerScreen(DeviceProfileDetector.detect(context))
            }
        }

        // Disable Back Button
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // The callback is enabled on creation and never disabled, so a back press only
                // writes this log line.
                override fun handleOnBackPressed() {
                    Log.d("PlayerActivity", "Back button disabled in kiosk mode")
                }
            }
        )

        // Asked once per creation; the result is only logged and nothing waits for it.
        ensureLocationPermission()
    }

    override fun onResume() {
        super.onResume()
        // 🔥 Acquire BEFORE UI actions
        try {
            // Acquired with no timeout, so it stays held until onPause releases it.
            wakeLock?.acquire()
            Log.d("PlayerActivity", "📌 WakeLock Acquired")
        } catch (e: Exception) {
            Log.e("PlayerActivity", "❌ Failed to acquire WakeLock", e)
        }
        enterImmersiveMode()
    }

    override fun onPause() {
        super.onPause()
        try {
            // Releasing a reference-counted lock that is not held throws, so the check keeps a
            // pause without a prior acquire harmless.
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
                Log.d("PlayerActivity", "📌 WakeLock Released")
            }
        } catch (e: Exception) {
            Log.e("PlayerActivity", "❌ Failed to release WakeLock", e)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus returns after dialogs or system windows, which may have brought the bars back.
        if (hasFocus) {
            enterImmersiveMode()
        }
    }

    private fun enterImmersiveMode() {
        val controller = WindowInsetsControllerCompat(
            window,
            window.decorView
        )
        // Hide system bars
        controller.hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
        // Behavior
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    // --------------------------------------------------
    // Permission logic
    // --------------------------------------------------

    private fun ensureLocationPermission() {
        if (!hasLocationPermission()) {
            Log.w("PlayerActivity", "Requesting location permission")
            // Request code 100 is the one checked in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, locationPermissions, 100)
        } else {
            Log.d("PlayerActivity", "Location permissions already granted")
        }
    }

    private fun hasLocationPermission(): Boolean {
        return locationPermissions.all {
            ContextCompat.checkSelfPermission(this, it) ==
                    PackageManager.PERMISSION_GRANTED
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )

        // all() on an empty grantResults array is true, so an empty result with code 100 also logs
        // as granted.
        if (requestCode == 100 && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            Log.d("PlayerActivity", "Location permission granted")
        } else {
            Log.w("PlayerActivity", "Location permission denied")
        }
    }
}

// 🔐 Hidden Exit PIN Dialog
fun showExitPinDialog(context: Context) {
    // Numeric password input shows digits as they are typed and then masks them.
    val editText = EditText(context)
    editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD

    AlertDialog.Builder(context)
        .setTitle("Admin Exit")
        .setMessage("Enter PIN to exit kiosk mode")
        .setView(editText)
        .setPositiveButton("Unlock") { dialog, _ ->
            val pin = editText.text.toString()
            // The setting player.exit.pin gives each device its own PIN; 1234 when it is unset.
            if (pin == System.getProperty("player.exit.pin", "1234")) {
                // The cast throws ClassCastException if the dialog was opened with a context that
                // is not a ComponentActivity.
                val activity = context as ComponentActivity
                val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
                // The bars are shown before finish so the screen after this activity is not left
                // without them.
                controller.show(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
                Toast.makeText(context, "Kiosk mode disabled", Toast.LENGTH_SHORT).show()
                activity.finish()
            } else {
                Toast.makeText(context, "Incorrect PIN", Toast.LENGTH_SHORT).show()
            }
            // The dialog closes whether or not the PIN matched, so after a wrong PIN another five
            // corner taps are needed to try again.
            dialog.dismiss()
        }
        .setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        .show()
}
