package com.caltavia.shared

import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import com.caltavia.shared.data.AppDatabase
import com.caltavia.shared.network.ApiService
import com.caltavia.shared.network.PusherManager
import java.time.Duration
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import stubs.ApiStandIn
import stubs.startStandIns

/** The stand-ins of this sandbox, started once, with the app's settings pointing at them. */
object StandIns {
    val api: ApiStandIn by lazy {
        startStandIns(codeSeconds = 120).also {
            System.setProperty("player.api.url", it.baseUrl)
            System.setProperty("player.pusher.host", "127.0.0.1:${it.pusher.port}")
        }
    }

    /** Starts the stand-ins before the app's singletons read the settings, and clears what a test left. */
    fun fresh(): ApiStandIn {
        val api = api
        api.codes.clear()
        api.screens.clear()
        PusherManager.disconnect()
        ApiService.useCategory("")
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        return api
    }
}

/** Gives each test fresh stand-ins and app state, and ends the activities it launched. */
class AppRule : ExternalResource() {
    lateinit var api: ApiStandIn
    private val launched = mutableListOf<ActivityController<PlayerActivity>>()

    override fun before() {
        api = StandIns.fresh()
        // Compose's main dispatcher posts to the main looper only while it has no post pending;
        // Robolectric empties the looper between tests, so a post lost there would starve it.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
            AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(main, false)
        }
    }

    fun controller(): ActivityController<PlayerActivity> =
        Robolectric.buildActivity(PlayerActivity::class.java).setup().also { launched += it }

    fun launch(): PlayerActivity = controller().get()

    override fun after() {
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        PusherManager.disconnect()
    }
}

/**
 * Runs the main looper, [stepMillis] of its clock at a time (0: only what is due), until [condition]
 * holds, for at most [seconds] of real time.
 */
fun waitUntil(what: String, seconds: Long = 20, stepMillis: Long = 100, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        runMainLooper(1, stepMillis, sleepMillis = 20)
    }
}

/**
 * Runs the main looper [times] times, [stepMillis] of its clock each (0: only what is due), with
 * [sleepMillis] of real time after each for work off the main thread.
 */
fun runMainLooper(times: Int, stepMillis: Long = 0, sleepMillis: Long = 50) = repeat(times) {
    if (stepMillis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
    else shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(sleepMillis)
}

/** Runs [block] off the main thread while the main looper keeps running, and returns its result. */
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
fun <T> pumped(block: suspend () -> T): T {
    val result = GlobalScope.async(Dispatchers.IO) { block() }
    waitUntil("the call", stepMillis = 0) { result.isCompleted }
    return result.getCompleted()
}

/** Playlist items for the stand-in: (file of stubs/media, title, type, duration in seconds). */
fun items(vararg items: JSONObject): JSONArray = JSONArray(items.toList())

fun item(file: String, title: String, type: String = "image", duration: Int = 2): JSONObject =
    JSONObject().put("file", file).put("title", title).put("type", type).put("duration", duration)

/** Launches the app, pairs its code with the stand-in (by the pairing event) and waits for the player. */
fun AppRule.launchPaired(playlist: JSONArray): Pair<PlayerActivity, ApiStandIn.Screen> = launch().let { it to pairShownCode(it, playlist) }

/** Pairs the code that [activity] shows with the stand-in (by the pairing event) and waits for the player. */
fun AppRule.pairShownCode(activity: PlayerActivity, playlist: JSONArray): ApiStandIn.Screen {
    waitUntil("a pairing code") { screenTexts(activity).any { api.codes.containsKey(it) } }
    val code = screenTexts(activity).first { api.codes.containsKey(it) }
    waitUntil("the pairing channel") { api.pusher.subscribers("pairing-$code") == 1 }
    val screen = api.pair(JSONObject().put("code", code).put("items", playlist))!!
    waitUntil("the screen channel") { api.pusher.subscribers("screen-${screen.id}") == 1 }
    return screen
}

/** Calls one of the stand-in's admin calls as a person would. */
fun admin(api: ApiStandIn, method: String, path: String, body: JSONObject = JSONObject()): JSONObject {
    val conn = java.net.URL("${api.baseUrl}/admin/$path").openConnection() as java.net.HttpURLConnection
    conn.requestMethod = method
    if (method != "GET" && method != "DELETE") {
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
}
