/*
 * Tests ScreenRepository and CacheManager against the local API server and a real database. It
 * covers when getOrFetchScreen uses the stored screen and when it asks the server, each outcome of
 * verifyScreenStillExists, and a cut-off download leaving no file. Tests run inside pumped, off
 * the main thread. Outages point player.api.url at a closed port, and the URL is restored after
 * each test.
 */
package com.caltavia.shared

import com.caltavia.shared.data.AppDatabase
import com.caltavia.shared.data.PlatformPreference
import com.caltavia.shared.data.ScreenCheckResult
import com.caltavia.shared.data.ScreenRepository
import com.caltavia.shared.network.ApiService
import com.caltavia.shared.network.CacheManager
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.toList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ApiStandIn

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Runs once for each test instance, clearing the server's data and the database singleton
     * field before db is built.
     */
    private val api = StandIns.fresh()
    private val db = AppDatabase.getDatabase(app)
    private val repository = ScreenRepository(app, ApiService, db.screenDao(), db.playlistItemDao())
    private val apiUrl = System.getProperty("player.api.url")

    @After
    fun restoreApi() {
        System.setProperty("player.api.url", apiUrl)
    }

    /**
     * Registers code 111111 for playerId, valid for a minute, and pairs it without the event. The
     * default id is this device's, so the screen belongs to it.
     */
    private fun pairedScreen(vararg files: String, playerId: String = PlatformPreference.getPlayerId(app)): ApiStandIn.Screen {
        api.codes["111111"] = ApiStandIn.Code("111111", playerId, System.currentTimeMillis() + 60_000)
        val items = JSONArray().apply { files.forEach { put(JSONObject().put("file", it).put("type", "image")) } }
        return api.pair(JSONObject().put("code", "111111").put("items", items), publish = false)!!
    }

    private fun apiDown() = System.setProperty("player.api.url", "http://127.0.0.1:1/api")

    @Test
    fun getOrFetchScreenUsesTheCacheOnlyForAPairedScreenWithAPlaylist() = pumped {
        val screen = pairedScreen("red.png")
        assertEquals(screen.jwt, repository.getOrFetchScreen(screen.id)!!.jwt)
        screen.items.clear()
        // The server's playlist is now empty, yet the stored one keeps its item until forceRefresh
        // fetches again.
        assertEquals(1, repository.getOrFetchScreen(screen.id)!!.let { repository.getLocalPlaylist(it.id).size })
        assertEquals(0, repository.getOrFetchScreen(screen.id, forceRefresh = true)!!.let { repository.getLocalPlaylist(it.id).size })
        apiDown()
        // With the API down, asking for another id is expected to fall back to the stored screen.
        assertEquals(screen.id, repository.getOrFetchScreen(screen.id + 1)!!.id)
        repository.clearLocalScreen()
        assertNull(repository.getOrFetchScreen(screen.id))
    }

    @Test
    fun verifyScreenStillExistsTellsDeletedMismatchedValidAndNetworkError() = pumped {
        // With nothing stored yet, Valid is expected.
        assertEquals(ScreenCheckResult.Valid, repository.verifyScreenStillExists())
        val screen = pairedScreen()
        repository.getOrFetchScreen(screen.id)
        assertEquals(ScreenCheckResult.Valid, repository.verifyScreenStillExists())
        apiDown()
        assertEquals(ScreenCheckResult.TemporaryError, repository.verifyScreenStillExists())
        restoreApi()
        api.screens.remove(screen.id)
        assertEquals(ScreenCheckResult.ScreenDeleted, repository.verifyScreenStillExists())
        // This screen is paired for another player id; once it is stored, the check should report
        // the mismatch.
        val other = pairedScreen(playerId = "player_other")
        repository.clearLocalScreen()
        repository.getOrFetchScreen(other.id)
        assertEquals(ScreenCheckResult.PlayerIdMismatch, repository.verifyScreenStillExists())
    }

    @Test
    fun aDownloadCutOffMidwayLeavesNoCachedFile() = pumped {
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            server.accept().use { socket ->
                socket.getInputStream().read(ByteArray(4096))
                // Announces a chunk of 0xe = 14 bytes and sends the 14 bytes of "only the start".
                // It never sends the closing zero-length chunk and then closes, so the body ends
                // mid-stream.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\ne\r\nonly the start\r\n".toByteArray())
            }
            server.close()
        }
        val url = "http://127.0.0.1:${server.localPort}/media/cut.png"
        assertEquals(listOf(null to 1), CacheManager.downloadFilesWithProgress(app, 7, listOf(url)).toList())
        assertFalse(File(CacheManager.getCacheDir(app, 7), "cut.png").exists())
    }
}
