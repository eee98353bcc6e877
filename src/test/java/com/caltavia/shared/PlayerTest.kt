/*
 * Launches a paired player and reads the screen's texts and the server's records. It checks that
 * only playlist items valid today play in turn, that their files are downloaded and their plays
 * reported, and that a screenshot requested by the admin call is uploaded.
 */
package com.caltavia.shared

import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule
    val app = AppRule()
    private val api get() = app.api

    @Test
    fun pairedScreenDownloadsAndPlaysItsItemsInTurnWithinTheirDates() {
        val today = LocalDate.now()
        val later = item("clip.mp4", "Later", "video").put("start_date", today.plusDays(2).toString())
        val gone = item("green.png", "Gone").put("end_date", today.minusDays(1).toString())
        // blue.png starts today and ends at today's midnight, so it is expected to play. clip.mp4
        // starts in two days and green.png ended yesterday, so neither should play or be reported.
        val lastDay = item("blue.png", "Blue").put("start_date", today.toString()).put("end_date", "${today}T00:00:00")
        val (activity, screen) = app.launchPaired(items(item("red.png", "Red"), later, gone, lastDay))
        val seen = mutableListOf<String>()
        waitUntil("two rounds of the playlist") {
            screenTexts(activity).filter { it.startsWith("image: ") || it.startsWith("video: ") }
                .forEach { if (seen.lastOrNull() != it) seen += it }
            seen.size >= 4
        }
        assertEquals(listOf("image: Red", "image: Blue", "image: Red", "image: Blue"), seen.take(4))
        val media = File(activity.filesDir, "media_${screen.id}")
        assertTrue(File(media, "red.png").length() > 0 && File(media, "blue.png").length() > 0)
        waitUntil("proof of play") { screen.proofOfPlay.size >= 2 }
        assertEquals(listOf("red.png", "blue.png"), screen.proofOfPlay.take(2).map { it.getString("media_id") })
        assertTrue(screen.proofOfPlay.none { it.getString("media_id") in listOf("clip.mp4", "green.png") })
    }

    @Test
    fun screenshotRequestWithNoTargetUploadsAFile() {
        val (_, screen) = app.launchPaired(items(item("red.png", "Red", duration = 30)))
        val requestId = admin(api, "POST", "screens/${screen.id}/screenshot").getInt("id")
        waitUntil("the uploaded screenshot") { screen.screenshots.isNotEmpty() }
        assertEquals(requestId.toString(), screen.screenshots[0].getString("request_id"))
        assertTrue(screen.screenshots[0].getLong("bytes") > 0)
    }
}
