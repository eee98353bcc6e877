/*
 * Launches PlayerActivity under Robolectric and checks its kiosk behaviour: the screen is kept on,
 * a wake lock is held only while resumed, and Back is ignored. It also checks that location
 * permission is requested and the intro leads to the pairing screen. Five top-left taps open a PIN
 * dialog, and only the right PIN finishes the activity.
 */
package com.caltavia.shared

import android.Manifest
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    @get:Rule
    val app = AppRule()

    @Test
    fun startsInKioskModeAndLeavesTheIntro() {
        val controller = app.controller()
        val activity = controller.get()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        controller.pause()
        assertFalse(wakeLock.isHeld)
        controller.resume()
        assertTrue(wakeLock.isHeld)
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        waitUntil("the pairing screen after the intro") { "YOUR PAIRING CODE" in screenTexts(activity) }
    }

    /**
     * Each tap is a down and an up at (50, 60) px with one shared timestamp, so it has no
     * duration.
     */
    private fun tapTopLeft(activity: PlayerActivity, times: Int) = repeat(times) {
        val now = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50f, 60f, 0))
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50f, 60f, 0))
    }

    private fun enterPin(pin: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Searches the view tree depth-first for the first EditText, giving null if there is none.
        fun edit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        edit(dialog.window!!.decorView)!!.setText(pin)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs what the click posted, such as the toast or finishing, before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun fiveCornerTapsOpenTheExitPinDialog() {
        val activity = app.launch()
        // Four taps must open no dialog and the fifth must, so the count is checked from both
        // sides.
        tapTopLeft(activity, 4)
        assertEquals(null, ShadowDialog.getLatestDialog())
        tapTopLeft(activity, 1)
        enterPin("4321")
        // With player.exit.pin unset, 4321 is expected to be rejected.
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // With the property set to 2580, 1234 is expected to fail and 2580 to finish the activity;
        // finally clears it for later tests.
        System.setProperty("player.exit.pin", "2580")
        try {
            tapTopLeft(activity, 5)
            enterPin("1234")
            assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast())
            tapTopLeft(activity, 5)
            enterPin("2580")
        } finally {
            System.clearProperty("player.exit.pin")
        }
        assertTrue(activity.isFinishing)
    }
}
