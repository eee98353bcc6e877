/*
 * Manages two Pusher clients. A shared public client carries a pairing channel and a per-screen
 * channel. A separate client is rebuilt on each user-channel call for a private channel, whose
 * subscription is authorized by an HTTP POST that carries a JWT. Each connect function sets
 * shouldBeConnected and replaces any earlier subscription of the same kind. A coroutine started at
 * init then wakes every 20 seconds and calls connect() on any client that is neither connected nor
 * connecting. disconnect() clears that flag and nulls every channel field. Incoming event data is
 * parsed into JSONObject and routed to the lambdas the caller passed in.
 */
package com.caltavia.shared.network

import android.util.Log
import com.pusher.client.AuthorizationFailureException
import com.pusher.client.ChannelAuthorizer
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.Channel
import com.pusher.client.channel.PrivateChannel
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.channel.SubscriptionEventListener
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

object PusherManager {
    private const val TAG = "PusherManager"
    private const val APP_KEY = "YOUR_PUSHER_APP_KEY"
    private const val CLUSTER = "mt1"
    // System property player.pusher.host=HOST:PORT points both connections at that server without TLS.
    private val localServer = System.getProperty("player.pusher.host")?.split(":")
    /**
     * Returns null and leaves the options untouched when the property is absent; for
     * "localhost:6001" it sets host "localhost", ws port 6001 and turns TLS off.
     */
    private fun PusherOptions.pointAtLocalServer() = localServer?.let { setHost(it[0]).setWsPort(it[1].toInt()).setUseTLS(false) }

    private val options = PusherOptions().apply {
        setCluster(CLUSTER)
        setUseTLS(true)
        // Called after setUseTLS(true) so that a local server override can switch TLS back off.
        pointAtLocalServer()
        // Tune ping/pong timeouts to keep the connection alive
        setActivityTimeout(30_000)
        setPongTimeout(10_000)
    }

    /**
     * pairingChannel and screenChannel live on the shared pusher, while userChannel and userPusher
     * are replaced on every connectToUserChannel call.
     */
    private var pairingChannel: Channel? = null
    private var screenChannel: Channel? = null
    private var userChannel: PrivateChannel? = null
    private var userPusher: Pusher? = null
    /**
     * Set true by each connect function and false by disconnect(); the guard loop does nothing
     * while it is false.
     */
    private var shouldBeConnected: Boolean = false

    /**
     * Created once with APP_KEY and never replaced, so disconnect() only disconnects it and later
     * connect calls reuse the same instance.
     */
    private val pusher = Pusher(APP_KEY, options)
    /**
     * SupervisorJob keeps the scope alive if a child coroutine fails; the guard loop runs on the
     * IO dispatcher.
     */
    private val pusherScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    init {
        // A failure here is only logged, so object initialization still reaches the listener
        // binding and the guard start.
        try {
            System.setProperty("java.net.preferIPv4Stack", "true")
            System.setProperty("java.net.preferIPv6Addresses", "false")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to set IPv4 preference: ${e.message}")
        }
        
        // The listener only logs transitions and errors; reconnecting is left to the guard loop.
        pusher.connection.bind(
            ConnectionState.ALL,
            object : ConnectionEventListener {
                override fun onConnectionStateChange(change: ConnectionStateChange) {
                    Log.d(TAG, "📡 Public Pusher state: ${change.previousState} → ${change.currentState}")
                }

                override fun onError(
                    message: String?,
                    code: String?,
                    e: Exception?
                ) {
                    Log.e(TAG, "❌ Public Pusher connection error: $message (code: $code)", e)
                }
            }
        )

        // The loop starts as soon as the object is first touched and runs for its lifetime, idling
        // until a connect function sets shouldBeConnected.
        startConnectionGuard()
    }
    
    fun isScreenChannelConnected(): Boolean {
        // Checks only that a screen channel object exists on a connected client, not that its
        // subscription succeeded.
        return pusher.connection.state == ConnectionState.CONNECTED && screenChannel != null
    }
    
    private fun startConnectionGuard() {
        pusherScope.launch {
            while (isActive) {
                delay(20_000)
                if (!shouldBeConnected) continue
                // CONNECTING is excluded so a connection attempt already in flight is not
                // restarted; a DISCONNECTED client gets connect() on the next 20 s tick.
                if (pusher.connection.state != ConnectionState.CONNECTED &&
                    pusher.connection.state != ConnectionState.CONNECTING
                ) {
                    Log.w(TAG, "🔌 Public Pusher isn't connected (${pusher.connection.state}). Reconnecting...")
                    // Exceptions are swallowed so one failed attempt does not end the loop.
                    try { pusher.connect() } catch (_: Exception) {}
                }
                // Checked separately from the public client; skipped when no user channel has been
                // set up or after disconnect() nulled it.
                userPusher?.let { up ->
                    if (up.connection.state != ConnectionState.CONNECTED &&
                        up.connection.state != ConnectionState.CONNECTING
                    ) {
                        Log.w(TAG, "🔌 User Pusher isn't connected (${up.connection.state}). Reconnecting...")
                        try { up.connect() } catch (_: Exception) {}
                    }
                }
            }
        }
    }

    /**
     * Connect to pairing channel to wait for "screen-paired"
     */
    fun connectToPairingChannel(code: String, onPaired: (JSONObject) -> Unit) {
        // Set before connecting so the guard loop can recover this connection if it later drops.
        shouldBeConnected = true
        if (pusher.connection.state != ConnectionState.CONNECTED) {
            Log.d(TAG, "🔌 Connecting public Pusher for pairing...")
            pusher.connect()
        }
        val channelName = "pairing-$code"
        Log.d(TAG, "📡 Subscribing to pairing channel: $channelName")
        // Removing the previous pairing channel means repeated calls leave one pairing
        // subscription; code "ABC123" gives "pairing-ABC123".
        pairingChannel?.name?.let { pusher.unsubscribe(it) }
        pairingChannel = pusher.subscribe(channelName)
        pairingChannel?.bind("screen-paired") { event: PusherEvent ->
            Log.d(TAG, "🎯 Pairing event: ${event.data}")
            // Non-JSON event data makes the JSONObject constructor throw inside this callback;
            // onPaired is then not called.
            onPaired(JSONObject(event.data))
        }
    }

    fun connectToUserChannel(
        userId: String,
        jwt: String,
        pusherKey: String? = null,
        pusherCluster: String? = null,
        category: String? = null,
        onNewContent: (JSONObject) -> Unit,
        onPlaylistUpdated: ((JSONObject) -> Unit)? = null
    ) {
        shouldBeConnected = true
        // The "private-" prefix makes the client run channelAuthorizer before subscribing; userId
        // "42" gives "private-user-42".
        val channelName = "private-user-$userId"

        val authUrl = ApiService.pusherAuthUrl()
        Log.d(TAG, "📡 Subscribing to user channel: $channelName (authUrl=${authUrl}, hasJwt=${jwt.isNotEmpty()})")

        // Disconnect existing user channel if any
        userChannel?.let { ch ->
            userPusher?.unsubscribe(ch.name)
            // The old client is torn down only when a userChannel was recorded; in every case
            // userPusher is overwritten below.
            userPusher?.disconnect()
        }

        // Custom authorizer that posts the channel and socket to the auth endpoint with the JWT
        val channelAuthorizer = object : ChannelAuthorizer {
            // The library calls this with the socket id when subscribing the private channel; it
            // blocks for up to 10 s connect plus 10 s read.
            override fun authorize(channelName: String, socketId: String): String {
                Log.d(TAG, "🔐 Auth request → $authUrl  channel=$channelName socketId=$socketId")
                val url = URL(authUrl)
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    setRequestProperty("Authorization", "Bearer $jwt")
                }

                try {
                    conn.outputStream.use { os ->
                        val body = "channel_name=$channelName&socket_id=$socketId"
                        os.write(body.toByteArray(Charsets.UTF_8))
                    }

                    val code = conn.responseCode
                    // An error status makes inputStream throw, so the body is read from
                    // errorStream instead, or reported as "no body" when there is none.
                    val text = try {
                        conn.inputStream.bufferedReader().use(BufferedReader::readText)
                    } catch (e: Exception) {
                        conn.errorStream?.bufferedReader()?.use(BufferedReader::readText) ?: "no body"
                    }
                    Log.d(TAG, "🔐 Auth response ← HTTP $code  body=$text")
                    // For example, a 403 reply becomes an AuthorizationFailureException, which the
                    // library reports through onAuthenticationFailure below.
                    if (code !in 200..299) throw AuthorizationFailureException("HTTP $code: $text")

                    // Return RAW JSON string exactly as server returned
                    return text
                } finally {
                    // In finally, so the HTTP connection is released on success and on failure
                    // alike.
                    conn.disconnect()
                }
            }
        }

        // A server-supplied key and cluster take precedence; otherwise the same defaults as the
        // public client are used.
        val appKey = pusherKey ?: APP_KEY
        val cluster = pusherCluster ?: CLUSTER
        val userOpts = PusherOptions().apply {
            setCluster(cluster)
            setChannelAuthorizer(channelAuthorizer)
            setUseTLS(true)
            pointAtLocalServer()
        }
        
        userPusher = Pusher(appKey, userOpts)
        
        userPusher?.connection?.bind(
            ConnectionState.ALL,
            object : ConnectionEventListener {
                override fun onConnectionStateChange(change: ConnectionStateChange) {
                    Log.d(TAG, "👤 User Pusher state: ${change.previousState} → ${change.currentState}")
                }
                
                override fun onError(message: String?, code: String?, e: Exception?) {
                    Log.e(TAG, "❌ User Pusher error: $message (code: $code)", e)
                }
            }
        )
        
        // The client is connected before the private subscription is requested below.
        userPusher?.connect()

        val listener = object : PrivateChannelEventListener {
            override fun onEvent(event: PusherEvent?) {
                event?.let { evt ->
                    val rawData = evt.data ?: return
                    val eventName = evt.eventName ?: ""
                    Log.d(TAG, "📨 User channel event: $eventName  data=$rawData")
                    val data = JSONObject(rawData)
                    
                    // Check event name first for explicit playlist updates
                    if (eventName == "playlist_updated") {
                        Log.d(TAG, "🎧 Playlist updated event received")
                        onPlaylistUpdated?.invoke(data)
                    } else if (eventName == "new-content") {
                        val message = data.optString("message", "")
                        // Case-insensitive, so the message "Please RELOAD YOUR PLAYLIST" routes to
                        // onPlaylistUpdated; when that callback is null, the event is dropped
                        // rather than sent to onNewContent.
                        if (message.contains("Reload your playlist", ignoreCase = true)) {
                            Log.d(TAG, "🔁 Triggering playlist reload via new-content message")
                            onPlaylistUpdated?.invoke(data)
                        } else {
                            // Handle normal new-content events
                            onNewContent(data)
                        }
                    } else {
                        // Default for other events
                        onNewContent(data)
                    }
                }
            }

            override fun onSubscriptionSucceeded(name: String?) {
                Log.d(TAG, "✅ Subscribed to $name")
            }

            override fun onAuthenticationFailure(message: String?, e: Exception?) {
                Log.e(TAG, "❌ Auth failure on $channelName: $message", e)
            }
        }

        // The listener is bound only to the two event names listed here.
        val channel = userPusher?.subscribePrivate(
            channelName,
            listener,
            "new-content",
            "playlist_updated"
        )

        if (channel == null) {
            Log.e(TAG, "❌ Failed to subscribe to $channelName")
            return
        }
        userChannel = channel
    }

    /**
     * Disconnect from Pusher and unsubscribe from channels.
     */
    fun disconnect() {
        // Cleared first so the guard loop does not reconnect the clients in the middle of
        // teardown.
        shouldBeConnected = false
        try {
            pairingChannel?.let { pusher.unsubscribe(it.name) }
            screenChannel?.let { pusher.unsubscribe(it.name) }
            userChannel?.let { userPusher?.unsubscribe(it.name) }
            
            userPusher?.disconnect()
            
            // An exception in any earlier step is caught below and skips this reset, so the fields
            // keep their old values in that case.
            pairingChannel = null
            screenChannel = null
            userChannel = null
            userPusher = null
            Log.d(TAG, "🛑 All channels disconnected")
            // The shared client is only disconnected, not discarded, so it can be reconnected by
            // the next connect call.
            pusher.disconnect()
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error disconnecting Pusher", e)
        }
    }

    /**
     * Connect to `screen-<id>` channel for playlist updates, screen delete, reboot and screenshot capture
     */
    fun connectToScreenChannel(
        screenId: Int,
        pusherKey: String? = null,
        pusherCluster: String? = null,
        onScreenDeleted: (() -> Unit)? = null,
        onPlaylistUpdated: (() -> Unit)? = null,
        onCaptureScreenshot: ((Int, String?, String?) -> Unit)? = null,
        onReboot: (() -> Unit)? = null
    ) {
        shouldBeConnected = true
        if (pusher.connection.state != ConnectionState.CONNECTED) {
            Log.d(TAG, "🔌 Reconnecting public Pusher for screen channel...")
            pusher.connect()
        }
        val channelName = "screen-$screenId"
        Log.d(TAG, "📺 Subscribing to screen channel: $channelName")

        // Unsubscribing the old screen channel keeps one screen subscription across repeated
        // calls, for example when the screen id changes.
        screenChannel?.name?.let { pusher.unsubscribe(it) }
        screenChannel = pusher.subscribe(channelName)

        // Exceptions thrown by onScreenDeleted are swallowed so they do not escape the event
        // callback.
        screenChannel?.bind("screen-deleted") { event: PusherEvent ->
            Log.d(TAG, "🗑️ Screen deleted event: ${event.data}")
            try {
                onScreenDeleted?.invoke()
            } catch (_: Exception) { }
        }

        // One listener is bound to both the hyphen and the underscore spellings, so either event
        // name triggers the same reload.
        val playlistCb = SubscriptionEventListener { _ ->
            Log.d(TAG, "🔔 Playlist update received via screen channel")
            onPlaylistUpdated?.invoke()
        }
        screenChannel?.bind("playlist-updated", playlistCb)
        screenChannel?.bind("playlist_updated", playlistCb)
        
        // Bind reboot event
        screenChannel?.bind("reboot") { event: PusherEvent ->
            Log.d(TAG, "🔄 Reboot event received via screen channel")
            onReboot?.invoke()
        }

        screenChannel?.bind("capture-screenshot") { event: PusherEvent ->
            Log.d(TAG, "📸 Capture screenshot event received: ${event.data}")
            try {
                val payload = JSONObject(event.data)
                // Shadows the function's screenId; a payload without "id" yields -1, and one
                // without "campaign_id" yields "".
                val screenId = payload.optInt("id", -1)
                val campaignId = payload.optString("campaign_id", "")

                // media_id takes precedence; isNull is also true for absent keys, so
                // {"media_filename":"a.mp4"} gives "a.mp4" and a payload with neither key gives
                // null.
                val mediaFilename: String? = when {
                    !payload.isNull("media_id") -> payload.getString("media_id")
                    !payload.isNull("media_filename") -> payload.getString("media_filename")
                    else -> null
                }

                onCaptureScreenshot?.invoke(screenId, mediaFilename, campaignId)
            } catch (e: Exception) {
                Log.e(TAG, "❌ Error parsing capture-screenshot event", e)
            }
        }
    }
}
