package com.caltavia.shared

import android.content.Context
import android.content.res.Configuration

/**
 * The kind of device the player runs on and how its screen is held, as read from the current
 * configuration.
 */
data class DeviceProfile(val kind: Kind, val orientation: Int) {
    enum class Kind { TV, TABLET, PHONE }

    fun isTv(): Boolean = kind == Kind.TV
    fun isTablet(): Boolean = kind == Kind.TABLET
    fun isMobile(): Boolean = kind == Kind.PHONE
    fun isPortrait(): Boolean = orientation == Configuration.ORIENTATION_PORTRAIT
    fun isLandscape(): Boolean = !isPortrait()

    fun runtimeTag(): String = "${kind.name}_${if (isPortrait()) "PORTRAIT" else "LANDSCAPE"}"
}

object DeviceProfileDetector {
    /** A television UI mode makes a TV, a smallest width of 600 dp or more a tablet, else a phone. */
    fun detect(context: Context): DeviceProfile {
        val config = context.resources.configuration
        val kind = when {
            config.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION -> DeviceProfile.Kind.TV
            config.smallestScreenWidthDp >= 600 -> DeviceProfile.Kind.TABLET
            else -> DeviceProfile.Kind.PHONE
        }
        return DeviceProfile(kind, config.orientation)
    }
}
