// Starts the stand-ins of the backend API and of Pusher on loopback ports, for runs on this machine.
// Settings (JVM system properties): stubs.api.port (8080), stubs.pusher.port (6001),
// stubs.media (stubs/media), stubs.data (target/stand-in-data), stubs.code.seconds (300).
package stubs

import java.io.File

fun startStandIns(apiPort: Int = 0, pusherPort: Int = 0, codeSeconds: Int = 300): ApiStandIn {
    val pusher = PusherStandIn(pusherPort, "stand-in-key", "stand-in-secret").startAndWait()
    return ApiStandIn(apiPort, pusher, File(System.getProperty("stubs.media", "stubs/media")),
        File(System.getProperty("stubs.data", "target/stand-in-data")), codeSeconds).start()
}

fun main() {
    val api = startStandIns(
        Integer.getInteger("stubs.api.port", 8080),
        Integer.getInteger("stubs.pusher.port", 6001),
        Integer.getInteger("stubs.code.seconds", 300)
    )
    println("API stand-in at ${api.baseUrl}, Pusher stand-in at 127.0.0.1:${Integer.getInteger("stubs.pusher.port", 6001)}")
    println("App settings: -Dplayer.api.url=${api.baseUrl} -Dplayer.pusher.host=127.0.0.1:${Integer.getInteger("stubs.pusher.port", 6001)}")
    Thread.currentThread().join()
}
