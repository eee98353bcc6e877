package com.caltavia.shared

import android.os.Looper
import com.caltavia.shared.data.AppDatabase
import com.caltavia.shared.network.ApiService
import com.caltavia.shared.network.PusherManager
import java.time.Duration
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertTrue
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

/**
 * Runs the main looper, [stepMillis] of its clock at a time (0: only what is due), until [condition]
 * holds, for at most [seconds] of real time.
 */
fun waitUntil(what: String, seconds: Long = 20, stepMillis: Long = 100, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        if (stepMillis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
        else shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Runs [block] off the main thread while the main looper keeps running, and returns its result. */
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
fun <T> pumped(block: suspend () -> T): T {
    val result = GlobalScope.async(Dispatchers.IO) { block() }
    waitUntil("the call", stepMillis = 0) { result.isCompleted }
    return result.getCompleted()
}
