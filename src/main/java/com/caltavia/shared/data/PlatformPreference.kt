/*
 * Wrapper over one private SharedPreferences file that keeps the chosen platform name and a
 * per-install player id.
 */
package com.caltavia.shared.data

import android.content.Context
import androidx.core.content.edit
import java.util.UUID

object PlatformPreference {
    private const val PREF_NAME = "vypa_prefs"
    private const val KEY_PLATFORM = "selected_platform"
    private const val KEY_PLAYER_ID = "player_id"

    fun savePlatform(context: Context, platform: String) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit { putString(KEY_PLATFORM, platform) }
    }

    fun loadPlatform(context: Context): String? =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_PLATFORM, null)

    /**
     * Returns the stored id, or on the first call creates "player_" plus a random UUID and stores
     * it, so later calls return the same value.
     */
    fun getPlayerId(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        var id = prefs.getString(KEY_PLAYER_ID, null)
        if (id == null) {
            id = "player_${UUID.randomUUID()}"
            // commit = true writes synchronously, so the id is on disk before it is returned.
            prefs.edit(commit = true) { putString(KEY_PLAYER_ID, id) }
        }
        return id
    }
}
