package com.caltavia.shared

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import com.caltavia.shared.data.AppDatabase
import com.caltavia.shared.network.PusherManager
import java.io.File
import java.security.Permission
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import stubs.ApiStandIn

@RunWith(RobolectricTestRunner::class)
class LiveUpdatesTest {
    @get:Rule
    val app = AppRule()
    private val api get() = app.api
    private val application = RuntimeEnvironment.getApplication()

    private fun shows(activity: PlayerActivity, what: String) = waitUntil(what) { what in screenTexts(activity) }

    @Test
    fun screenChannelPlaylistUpdateReloads() {
        val (activity, screen) = app.launchPaired(items(item("red.png", "Red", duration = 60)))
        shows(activity, "image: Red")
        admin(api, "POST", "screens/${screen.id}/playlist", JSONObject().put("items", items(item("blue.png", "Blue"))))
        shows(activity, "image: Blue")
    }

    @Test
    fun userChannelPlaylistUpdateReloadsAndJumpsToTheNewItem() {
        val (activity, screen) = app.launchPaired(items(item("red.png", "Red", duration = 60), item("blue.png", "Blue", duration = 60)))
        waitUntil("the private user channel") { api.pusher.subscribers("private-user-${screen.userId}") == 1 }
        shows(activity, "image: Red")
        admin(api, "POST", "screens/${screen.id}/content", JSONObject().put("items", items(item("green.png", "Green", duration = 60))))
        shows(activity, "image: Green")
    }

    @Test
    fun screenDeletedEventWipesDataAndMediaAndReturnsToPairing() {
        val (activity, screen) = app.launchPaired(items(item("red.png", "Red")))
        val media = File(activity.filesDir, "media_${screen.id}")
        waitUntil("the downloaded media") { File(media, "red.png").exists() }
        admin(api, "DELETE", "screens/${screen.id}")
        shows(activity, "YOUR PAIRING CODE")
        assertFalse(media.exists())
        val db = AppDatabase.getDatabase(application)
        assertEquals(null, pumped { db.screenDao().getLastScreen() })
        assertEquals(0, pumped { db.playlistItemDao().getAll() }.size)
    }

    @Test
    fun aScreenPairedAfterARemoteDeleteKeepsShowingItsOwnPlaylist() {
        val (activity, first) = app.launchPaired(items(item("red.png", "Red", duration = 600)))
        shows(activity, "image: Red")
        admin(api, "DELETE", "screens/${first.id}")
        val second = app.pairShownCode(activity, items(item("blue.png", "Blue", duration = 600)))
        shows(activity, "image: Blue")
        for (title in listOf("Green", "Green again", "Green once more")) {
            admin(api, "POST", "screens/${second.id}/playlist", JSONObject().put("items", items(item("green.png", title, duration = 600))))
            shows(activity, "image: $title")
            // the first screen's collector, were it left running, would empty the list
            runMainLooper(10, stepMillis = 300)
            assertTrue("image: $title" in screenTexts(activity))
        }
    }

    @Test
    fun heartbeatReportsHealthAndLocationAndAScreenGoneResetsPairing() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = application.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location("gps").apply { latitude = 1.5; longitude = 2.5 })
        val (activity, screen) = app.launchPaired(items(item("red.png", "Red")))
        waitUntil("two heartbeats") { screen.heartbeats.size >= 2 }
        assertTrue(listOf("rssi", "storage", "temp").all { screen.heartbeats[0].has(it) })
        assertEquals(2.5, screen.locations.last().getDouble("longitude"), 0.0)
        api.screens.remove(screen.id)
        shows(activity, "YOUR PAIRING CODE")
    }

    @Test
    fun rebootEventRestartsTheApp() {
        val (_, screen) = app.launchPaired(items(item("red.png", "Red")))
        val exits = mutableListOf<Int>()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) {
                exits += status
                throw SecurityException("exit $status")
            }
        })
        try {
            admin(api, "POST", "screens/${screen.id}/reboot")
            waitUntil("the restart") { exits.isNotEmpty() }
        } finally {
            System.setSecurityManager(null)
        }
        val restart = shadowOf(application).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals(listOf(0), exits)
    }

    @Test
    fun pendingScreenshotIsPolledWhilePusherIsDown() {
        val (_, screen) = app.launchPaired(items(item("red.png", "Red", duration = 60)))
        PusherManager.disconnect()
        screen.pendingScreenshots += JSONObject().put("id", 77).put("media_id", JSONObject.NULL).put("campaign_id", "")
        // The poll waits 30 s of real time: it runs off the main looper.
        waitUntil("the polled screenshot", seconds = 60) { screen.screenshots.isNotEmpty() }
        assertEquals("77", screen.screenshots[0].getString("request_id"))
    }

    private fun restoreNetwork() {
        val network = ShadowNetwork.newInstance(1)
        shadowOf(application.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onLost(network); it.onAvailable(network) }
    }

    /** A player showing Red, whose playlist the stand-in has changed to Blue without telling it. */
    private fun playerBehindItsPlaylist(): Pair<PlayerActivity, ApiStandIn.Screen> {
        val (activity, screen) = app.launchPaired(items(item("red.png", "Red", duration = 600)))
        shows(activity, "image: Red")
        screen.items.clear()
        screen.items += item("blue.png", "Blue").put("id", 501).put("url", "${api.baseUrl}/media/blue.png")
        return activity to screen
    }

    @Test
    fun restoredNetworkAndTheHourlyResyncReload() {
        val (activity, screen) = playerBehindItsPlaylist()
        restoreNetwork()
        shows(activity, "image: Blue")
        screen.items[0] = JSONObject(screen.items[0].toString()).put("title", "Blue again")
        waitUntil("the hourly resync", stepMillis = 60_000) { "image: Blue again" in screenTexts(activity) }
    }

    @Test
    fun failedReloadIsRetried() {
        val (activity, screen) = playerBehindItsPlaylist()
        val db = AppDatabase.getDatabase(application).openHelper.writableDatabase
        val schema = db.query("SELECT sql FROM sqlite_master WHERE name = 'playlist_items'").use { it.moveToFirst(); it.getString(0) }
        db.execSQL("DROP TABLE playlist_items")
        val fetches = screen.playerFetches.get()
        restoreNetwork()
        waitUntil("the reload") { screen.playerFetches.get() > fetches }
        runMainLooper(20) // the reload fails off the main thread, then waits 30 s on it
        db.execSQL(schema)
        assertFalse("image: Blue" in screenTexts(activity))
        shows(activity, "image: Blue")
        assertTrue(screen.playerFetches.get() >= fetches + 2)
    }
}
