// Stand-in for the Pusher service, for runs and tests on this machine: a small WebSocket server that
// speaks the part of Pusher's client protocol (version 7) that the player's Pusher client uses.
// Connection established with a socket id, subscribe and unsubscribe, subscription succeeded, ping
// and pong; private channels are accepted only with the signature that the API stand-in's auth
// endpoint issues (HMAC-SHA256 of "socket_id:channel" with the secret both share). The API stand-in's
// admin calls publish events through publish().
package stubs

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject

class PusherStandIn(port: Int, val key: String, private val secret: String) :
    WebSocketServer(InetSocketAddress("127.0.0.1", port)) {

    private val started = CountDownLatch(1)
    private val nextSocket = AtomicLong(1000)
    private val channels = ConcurrentHashMap<WebSocket, MutableSet<String>>()

    init {
        isReuseAddr = true
    }

    fun startAndWait(): PusherStandIn {
        start()
        check(started.await(10, TimeUnit.SECONDS)) { "Pusher stand-in did not start" }
        return this
    }

    /** The auth string a subscriber must present for a private channel. */
    fun sign(socketId: String, channel: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        return "$key:" + mac.doFinal("$socketId:$channel".toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /** Sends an event to every connection subscribed to the channel; returns how many got it. */
    fun publish(channel: String, event: String, data: JSONObject): Int {
        val message = JSONObject().put("event", event).put("channel", channel).put("data", data.toString()).toString()
        val receivers = channels.filterValues { channel in it }.keys
        receivers.forEach { it.send(message) }
        println("[pusher] $event → $channel (${receivers.size} subscriber(s))")
        return receivers.size
    }

    fun subscribers(channel: String): Int = channels.values.count { channel in it }

    override fun onStart() = started.countDown()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val socketId = "${nextSocket.incrementAndGet()}.${System.nanoTime() % 1_000_000}"
        conn.setAttachment(socketId)
        channels[conn] = ConcurrentHashMap.newKeySet()
        val data = JSONObject().put("socket_id", socketId).put("activity_timeout", 120)
        conn.send(JSONObject().put("event", "pusher:connection_established").put("data", data.toString()).toString())
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val msg = JSONObject(message)
        val data = msg.optJSONObject("data") ?: JSONObject()
        when (msg.optString("event")) {
            "pusher:ping" -> conn.send(JSONObject().put("event", "pusher:pong").put("data", "{}").toString())
            "pusher:subscribe" -> subscribe(conn, data.optString("channel"), data.optString("auth"))
            "pusher:unsubscribe" -> channels[conn]?.remove(data.optString("channel"))
        }
    }

    private fun subscribe(conn: WebSocket, channel: String, auth: String) {
        if (channel.startsWith("private-") && auth != sign(conn.getAttachment<String>(), channel)) {
            val error = JSONObject().put("message", "Invalid signature for $channel").put("code", 4009)
            conn.send(JSONObject().put("event", "pusher:error").put("data", error).toString())
            return
        }
        channels[conn]?.add(channel)
        conn.send(JSONObject().put("event", "pusher_internal:subscription_succeeded")
            .put("channel", channel).put("data", "{}").toString())
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        channels.remove(conn)
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        println("[pusher] error: ${ex.message}")
    }
}
