package com.caltavia.shared

import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The start (not a test; see README): runs the real PlayerActivity on a landscape TV in Robolectric,
 * keeps its main looper running in real time until the activity finishes, and prints what the
 * screen shows each time it changes. The settings player.api.url and player.pusher.host point the
 * app at the stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
class PlayerHost {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        var shown = emptyList<String>()
        while (!activity.isFinishing) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val texts = screenTexts(activity)
            if (texts != shown) {
                shown = texts
                println("[screen] " + texts.joinToString("  |  "))
            }
            Thread.sleep(50)
        }
        println("[screen] the activity finished")
    }
}
