// Stand-in for the player's backend API, for runs and tests on this machine. One HTTP server on a
// loopback port keeps pairing codes, screens, playlists and what the player reports in memory, saves
// uploaded screenshots to a folder, serves the media files that playlists point at, and has the plain
// admin calls that a person uses as the dashboard would; those publish the matching events through
// the Pusher stand-in. Paths may carry a category segment after /api (a screen's category base).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class ApiStandIn(
    port: Int,
    val pusher: PusherStandIn,
    private val mediaDir: File,
    private val dataDir: File,
    private val codeSeconds: Int = 300
) {
    class Code(val code: String, val playerId: String, val expiresAt: Long, var screenId: Int? = null)

    class Screen(val id: Int, val userId: String, val playerId: String, val name: String, val category: String, val jwt: String) {
        val items = CopyOnWriteArrayList<JSONObject>()
        val heartbeats = CopyOnWriteArrayList<JSONObject>()
        val locations = CopyOnWriteArrayList<JSONObject>()
        val proofOfPlay = CopyOnWriteArrayList<JSONObject>()
        val screenshots = CopyOnWriteArrayList<JSONObject>()
        val pendingScreenshots = CopyOnWriteArrayList<JSONObject>()
        val playerFetches = AtomicInteger()
    }

    val codes = ConcurrentHashMap<String, Code>()
    val screens = ConcurrentHashMap<Int, Screen>()
    private val nextScreen = AtomicInteger(100)
    private val nextItem = AtomicInteger(1000)
    private val nextRequest = AtomicInteger(1)
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val routeRoots = setOf("pair", "player", "screens", "proof-of-play", "pusher", "media", "admin")

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/api"

    fun start(): ApiStandIn {
        dataDir.mkdirs()
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, JSONObject().put("error", e.toString()))
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        var parts = ex.requestURI.path.trim('/').split('/').filter { it.isNotEmpty() }
        if (parts.firstOrNull() == "api") parts = parts.drop(1)
        if (parts.isNotEmpty() && parts[0] !in routeRoots) parts = parts.drop(1)
        val method = ex.requestMethod
        val route = parts.joinToString("/")
        println("[api] $method /$route")
        val id = parts.getOrNull(1)?.toIntOrNull()
        when {
            method == "POST" && route == "pair" -> createPair(ex)
            method == "GET" && parts.size == 2 && parts[0] == "pair" -> pairStatus(ex, parts[1])
            method == "GET" && parts.size == 2 && parts[0] == "player" -> player(ex, id)
            parts.size == 3 && parts[0] == "screens" -> screenCall(ex, method, id, parts[2])
            method == "POST" && route == "proof-of-play" -> withScreen(ex) { s -> s.proofOfPlay += body(ex); ok(ex) }
            method == "POST" && route == "proof-of-play/screenshot" -> withScreen(ex) { s -> s.proofOfPlay += saveUpload(ex, s); ok(ex) }
            method == "POST" && route == "pusher/auth" -> pusherAuth(ex)
            method == "GET" && parts.size == 2 && parts[0] == "media" -> media(ex, parts[1])
            parts.firstOrNull() == "admin" -> admin(ex, method, parts.drop(1))
            else -> reply(ex, 404, JSONObject().put("error", "no route $method /$route"))
        }
    }

    // ── The player's calls ────────────────────────────────────────────────────────────────────

    private fun createPair(ex: HttpExchange) {
        val playerId = body(ex).optString("player_id")
        val code = generateSequence { (100000..999999).random().toString() }.first { !codes.containsKey(it) }
        codes[code] = Code(code, playerId, System.currentTimeMillis() + codeSeconds * 1000L)
        println("[api] pairing code $code for $playerId")
        reply(ex, 200, JSONObject().put("pairing_code", code).put("expires_in", codeSeconds)
            .put("pairing_url", "$baseUrl/admin/pair"))
    }

    private fun pairStatus(ex: HttpExchange, code: String) {
        val entry = codes[code] ?: return reply(ex, 404, JSONObject().put("status", "unknown"))
        val screen = entry.screenId?.let { screens[it] }
        val status = when {
            screen != null -> "paired"
            System.currentTimeMillis() > entry.expiresAt -> "expired"
            else -> "pending"
        }
        val out = JSONObject().put("status", status)
        screen?.let { out.put("screen_id", it.id).put("user_id", it.userId) }
        reply(ex, 200, out)
    }

    private fun player(ex: HttpExchange, id: Int?) {
        val s = screens[id] ?: return reply(ex, 404, JSONObject().put("error", "no screen $id"))
        s.playerFetches.incrementAndGet()
        reply(ex, 200, JSONObject()
            .put("screen", screenJson(s))
            .put("playlist", JSONObject().put("items", JSONArray(s.items)))
            .put("jwt", s.jwt)
            .put("pusher", JSONObject().put("key", pusher.key).put("cluster", "local")))
    }

    private fun screenCall(ex: HttpExchange, method: String, id: Int?, call: String) {
        if (method == "GET" && call == "exists") {
            val s = screens[id]
            return reply(ex, 200, JSONObject().put("exists", s != null).put("player_id", s?.playerId ?: ""))
        }
        if (method == "GET" && call == "screenshot-request") {
            val request = screens[id]?.pendingScreenshots?.removeFirstOrNull()
            return reply(ex, 200, JSONObject().put("has_request", request != null).put("request", request))
        }
        withScreen(ex, id) { s ->
            when ("$method $call") {
                "POST heartbeat" -> s.heartbeats += body(ex)
                "POST location" -> s.locations += body(ex)
                "POST screenshot" -> s.screenshots += saveUpload(ex, s)
                else -> return@withScreen reply(ex, 404, JSONObject().put("error", "no call $call"))
            }
            ok(ex)
        }
    }

    private fun pusherAuth(ex: HttpExchange) {
        val form = String(ex.requestBody.readBytes()).split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val channel = form["channel_name"].orEmpty()
        val screen = screenByJwt(ex)
        if (screen == null || channel != "private-user-${screen.userId}") {
            return reply(ex, 403, JSONObject().put("error", "not allowed on $channel"))
        }
        reply(ex, 200, JSONObject().put("auth", pusher.sign(form["socket_id"].orEmpty(), channel)))
    }

    private fun media(ex: HttpExchange, name: String) {
        val file = File(mediaDir, name)
        if (!file.isFile || file.parentFile.canonicalFile != mediaDir.canonicalFile) return reply(ex, 404, JSONObject())
        ex.sendResponseHeaders(200, file.length())
        ex.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
    }

    // ── Admin calls (the dashboard's part) ────────────────────────────────────────────────────

    private fun admin(ex: HttpExchange, method: String, parts: List<String>) {
        if (method == "GET" && parts == listOf("screens")) {
            return reply(ex, 200, JSONObject().put("screens", JSONArray(screens.values.map(::screenJson))))
        }
        if (method == "POST" && parts == listOf("pair")) return adminPair(ex, body(ex))
        val s = screens[parts.getOrNull(1)?.toIntOrNull()]
            ?: return reply(ex, 404, JSONObject().put("error", "no screen ${parts.getOrNull(1)}"))
        val channel = "screen-${s.id}"
        when ("$method ${parts.getOrNull(2).orEmpty()}") {
            "POST playlist" -> {
                s.items.clear()
                s.items += items(body(ex))
                pusher.publish(channel, "playlist-updated", JSONObject().put("screen_id", s.id))
            }
            "POST content" -> {
                s.items += items(body(ex))
                pusher.publish("private-user-${s.userId}", "playlist_updated", JSONObject().put("screen_id", s.id))
            }
            "POST screenshot" -> {
                val b = body(ex)
                val request = JSONObject().put("id", nextRequest.getAndIncrement())
                    .put("campaign_id", b.optString("campaign_id", ""))
                if (b.has("media_id")) request.put("media_id", b.getString("media_id"))
                s.pendingScreenshots += request
                pusher.publish(channel, "capture-screenshot", request)
                return reply(ex, 200, request)
            }
            "POST reboot" -> pusher.publish(channel, "reboot", JSONObject().put("screen_id", s.id))
            "DELETE " -> {
                screens.remove(s.id)
                pusher.publish(channel, "screen-deleted", JSONObject().put("screen_id", s.id))
            }
            "GET reports" -> return reply(ex, 200, JSONObject()
                .put("heartbeats", JSONArray(s.heartbeats)).put("locations", JSONArray(s.locations))
                .put("proof_of_play", JSONArray(s.proofOfPlay)).put("screenshots", JSONArray(s.screenshots)))
            else -> return reply(ex, 404, JSONObject().put("error", "no admin call ${parts.joinToString("/")}"))
        }
        ok(ex)
    }

    private fun adminPair(ex: HttpExchange, b: JSONObject) {
        val s = pair(b) ?: return reply(ex, 404, JSONObject().put("error", "unknown or expired code"))
        reply(ex, 200, screenJson(s))
    }

    /**
     * Pairs the body's code to a new screen (user_id, name, category and items optional) and, unless
     * told not to, tells the waiting player on its pairing channel; null for an unknown or expired code.
     */
    fun pair(b: JSONObject, publish: Boolean = true): Screen? {
        val code = codes[b.optString("code")]?.takeIf { System.currentTimeMillis() <= it.expiresAt } ?: return null
        val id = nextScreen.incrementAndGet()
        val s = Screen(id, b.optString("user_id", "user-1"), code.playerId, b.optString("name", "Screen $id"),
            b.optString("category", ""), "jwt-${UUID.randomUUID()}")
        s.items += items(b)
        screens[id] = s
        code.screenId = id
        if (publish) pusher.publish("pairing-${code.code}", "screen-paired", JSONObject().put("screen_id", id).put("user_id", s.userId))
        return s
    }

    /** Playlist items of an admin body; an item may name a file of the media folder instead of a url. */
    private fun items(b: JSONObject): List<JSONObject> {
        val array = b.optJSONArray("items") ?: JSONArray()
        return (0 until array.length()).map { i ->
            val item = JSONObject(array.getJSONObject(i).toString())
            if (!item.has("id")) item.put("id", nextItem.incrementAndGet())
            item.optString("file").takeIf { it.isNotEmpty() }?.let {
                item.put("url", "$baseUrl/media/$it")
                if (!item.has("media_id")) item.put("media_id", it)
            }
            item
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────────────────────

    private fun screenJson(s: Screen): JSONObject = JSONObject().put("id", s.id).put("userid", s.userId)
        .put("player_id", s.playerId).put("name", s.name).put("category", s.category).put("status", "active")
        .put("type", "signage").put("assigned_playlist", s.id)

    private fun screenByJwt(ex: HttpExchange): Screen? {
        val jwt = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        return screens.values.firstOrNull { it.jwt == jwt }
    }

    private inline fun withScreen(ex: HttpExchange, id: Int? = null, block: (Screen) -> Unit) {
        val s = screenByJwt(ex)
        if (s == null || (id != null && s.id != id)) return reply(ex, 401, JSONObject().put("error", "bad token"))
        block(s)
    }

    private fun body(ex: HttpExchange): JSONObject =
        String(ex.requestBody.readBytes()).takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject()

    /** Reads a multipart body: its fields, and its file saved to the data folder. */
    private fun saveUpload(ex: HttpExchange, s: Screen): JSONObject {
        val boundary = ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val raw = ex.requestBody.readBytes()
        val text = String(raw, Charsets.ISO_8859_1)
        val out = JSONObject()
        for (part in text.split("--$boundary").drop(1).dropLast(1)) {
            val head = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            if ("filename=" in head) {
                val file = File(dataDir, "screen${s.id}_${System.currentTimeMillis()}_${out.length()}.jpg")
                file.writeBytes(content.toByteArray(Charsets.ISO_8859_1))
                out.put("file", file.absolutePath).put("bytes", file.length())
            } else {
                out.put(name, content)
            }
        }
        println("[api] upload from screen ${s.id}: $out")
        return out
    }

    private fun ok(ex: HttpExchange) = reply(ex, 200, JSONObject().put("ok", true))

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
