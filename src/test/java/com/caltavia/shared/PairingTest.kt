/*
 * Drives PairingViewModel and the pairing screen against the local API server, with a real
 * ScreenRepository and database. The tests cover showing a code, confirming it by polling or by
 * the pairing event, retrying failed calls and replacing an expired code. Time moves only as the
 * tests run Robolectric's main looper, while the server and network work run on other threads.
 */
package com.caltavia.shared

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.caltavia.shared.data.AppDatabase
import com.caltavia.shared.data.ScreenRepository
import com.caltavia.shared.network.ApiService
import com.caltavia.shared.viewmodel.PairingViewModel
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val app = RuntimeEnvironment.getApplication()
    @get:Rule
    val rule = AppRule()
    private val api get() = rule.api
    private lateinit var repository: ScreenRepository

    @Before
    fun setUp() {
        val db = AppDatabase.getDatabase(app)
        repository = ScreenRepository(app, ApiService, db.screenDao(), db.playlistItemDao())
    }

    private fun codeShown(vm: PairingViewModel): String {
        waitUntil("a pairing code") { !vm.pairingCode.value.isNullOrEmpty() }
        return vm.pairingCode.value!!
    }

    @Test
    fun pairedByPollingStoresScreenAndPlaylistAndSendsLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location("gps").apply { latitude = 45.5; longitude = 9.2 })
        val vm = PairingViewModel(repository)
        val code = codeShown(vm)
        // StandIns starts the server with codeSeconds = 120, which createPair returns as the
        // code's expires_in.
        assertEquals(120, vm.remainingTime.value)
        val items = JSONArray().put(JSONObject().put("file", "red.png").put("type", "image").put("duration", 5))
        // publish = false pairs the code without sending the pairing event, so the view model can
        // learn of it only by polling the code's status.
        val screen = api.pair(JSONObject().put("code", code).put("items", items), publish = false)!!
        waitUntil("the stored screen") { vm.localScreen.value != null }
        assertTrue(vm.isPaired.value)
        assertEquals(screen.id, vm.localScreen.value!!.id)
        runBlocking {
            assertEquals(screen.jwt, repository.getLocalScreen()!!.jwt)
            assertEquals(listOf("red.png"), repository.getLocalPlaylist(screen.id).map { it.mediaId })
        }
        waitUntil("the location report") { screen.locations.isNotEmpty() }
        assertEquals(45.5, screen.locations[0].getDouble("latitude"), 0.0)
    }

    @Test
    fun pairingEventAloneConfirmsBeforeAnyPollAnswers() {
        val vm = PairingViewModel(repository)
        val code = codeShown(vm)
        // stepMillis = 0 runs only what is due and never advances the looper clock, so no poll
        // delay elapses and confirmation can come only from the event. Waiting for one subscriber
        // on pairing-<code> means the view model listens before api.pair publishes.
        waitUntil("the pairing channel", stepMillis = 0) { api.pusher.subscribers("pairing-$code") == 1 }
        api.pair(JSONObject().put("code", code).put("user_id", "user-9"))
        waitUntil("the pairing event", stepMillis = 0) { vm.localScreen.value != null }
        assertEquals("user-9", vm.localScreen.value!!.userId)
    }

    /** Runs [block] with the app's API setting pointing at a closed port, and returns its result. */
    private fun <T> whileApiDown(block: () -> T): T {
        val apiUrl = System.getProperty("player.api.url")
        // Nothing normally listens on loopback port 1, so each API call fails to connect.
        System.setProperty("player.api.url", "http://127.0.0.1:1/api")
        try {
            return block()
        } finally {
            System.setProperty("player.api.url", apiUrl)
        }
    }

    @Test
    fun aFailedFetchOfThePairedScreenIsTriedAgain() {
        val vm = PairingViewModel(repository)
        val code = codeShown(vm)
        waitUntil("the pairing channel", stepMillis = 0) { api.pusher.subscribers("pairing-$code") == 1 }
        // The event arrives while the API is unreachable, so the first fetch fails; a later try
        // must store the screen once the URL is back.
        whileApiDown {
            api.pair(JSONObject().put("code", code))
            waitUntil("the pairing event", stepMillis = 0) { vm.isPaired.value }
            runMainLooper(20) // the fetch fails off the main thread, with the loop's clock held
        }
        waitUntil("the stored screen") { vm.localScreen.value != null }
    }

    @Test
    fun failedRequestShowsTheErrorScreenWhoseRetryStartsOver() {
        val activity = whileApiDown {
            rule.launch().also { activity ->
                waitUntil("the error screen") { "Unable to Generate Pairing Code" in screenTexts(activity) }
            }
        }
        clickText(activity, "Retry")
        waitUntil("a pairing code") { "YOUR PAIRING CODE" in screenTexts(activity) }
        // At least one text on screen must be a code the server has issued, which shows that Retry
        // made a fresh request.
        assertTrue(screenTexts(activity).any { api.codes.containsKey(it) })
    }

    @Test
    fun expiredCodeIsReplaced() {
        val vm = PairingViewModel(repository)
        val first = codeShown(vm)
        // Steps of 2000 ms carry the looper clock past the 120-second lifetime in about 60 steps,
        // inside the 20 seconds of real time allowed.
        waitUntil("a new code", stepMillis = 2000) { vm.pairingCode.value != first }
        assertNotEquals(first, codeShown(vm))
        assertFalse(vm.isPaired.value)
        // The stand-in keeps codes on real time, so it still takes the first one; the device no
        // longer polls it.
        api.pair(JSONObject().put("code", first), publish = false)
        runMainLooper(10, stepMillis = 1000, sleepMillis = 100) // ten seconds of the polling loops' clock
        assertFalse(vm.isPaired.value)
    }
}
