package com.caltavia.shared

import androidx.room.Room
import com.caltavia.shared.data.AppDatabase
import com.caltavia.shared.data.Converters
import com.caltavia.shared.data.PlatformPreference
import com.caltavia.shared.data.PlaylistItemEntity
import com.caltavia.shared.data.ScreenEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun screen(id: Int) = ScreenEntity(id, "u", "p", "n$id", "", 0, 1, null, "", "", "jwt", null, null, null)
    private fun item(id: Int, screenId: Int) = PlaylistItemEntity(id, screenId, "m$id", null, "u", "t$id", "image", "http://x/$id.png", 5)

    @Test
    fun roomKeepsScreensAndPlaylistsInTheirQueriesOrder() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
        val screens = db.screenDao()
        val items = db.playlistItemDao()
        screens.insertScreen(screen(3))
        screens.insertScreen(screen(7))
        screens.insertScreen(screen(5))
        assertEquals(7, screens.getLastScreen()!!.id)
        assertEquals("n5", screens.getScreenById(5)!!.name)
        items.insertAll(listOf(item(30, 1), item(10, 1), item(20, 2)))
        assertEquals(listOf(10, 30), items.getPlaylistByScreen(1).map { it.id })
        assertEquals(listOf(10, 30), items.observePlaylist(1).first().map { it.id })
        assertEquals(listOf(10, 30, 20), items.getAll().map { it.id })
        items.insertAll(listOf(item(20, 1)))
        assertEquals(listOf(10, 20, 30), items.getPlaylistByScreen(1).map { it.id })
        items.clearByScreen(1)
        assertEquals(emptyList<Int>(), items.getAll().map { it.id })
        items.insertAll(listOf(item(1, 1)))
        screens.clearScreens()
        assertNull(screens.getLastScreen())
        assertEquals(1, items.getAll().size)
        items.clearAll()
        assertEquals(0, items.getAll().size)
        db.close()
    }

    @Test
    fun preferencesKeepThePlayerIdAndThePlatform() {
        val id = PlatformPreference.getPlayerId(context)
        assertEquals(id, PlatformPreference.getPlayerId(context))
        assert(id.startsWith("player_"))
        assertNull(PlatformPreference.loadPlatform(context))
        PlatformPreference.savePlatform(context, "android_tv")
        assertEquals("android_tv", PlatformPreference.loadPlatform(context))
        assertNotEquals(id, "player_")
    }

    @Test
    fun convertersStoreListsAsJson() {
        val json = Converters.fromStringList(listOf("a", "b \"c\""))
        assertEquals("""["a","b \"c\""]""", json)
        assertEquals(listOf("a", "b \"c\""), Converters.toStringList(json))
        assertNull(Converters.fromStringList(null))
        assertNull(Converters.toStringList(null))
    }
}
