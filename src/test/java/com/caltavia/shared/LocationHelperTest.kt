/*
 * Checks LocationHelper.getCurrentLocation with fixes placed in Robolectric's LocationManager
 * shadow. It should give null until a location permission is granted, then the network fix stamped
 * later rather than the GPS one. It should also give null for a null context, and null when no
 * provider has a fix.
 */
package com.caltavia.shared

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.caltavia.shared.network.LocationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Stores a provider's last-known fix; time is its timestamp in milliseconds, which orders the
     * two fixes of the first test.
     */
    private fun fix(provider: String, lat: Double, lng: Double, time: Long) =
        shadowOf(manager).setLastKnownLocation(provider, Location(provider).apply { latitude = lat; longitude = lng; this.time = time })

    @Test
    fun newestFixOnlyWithPermission() {
        fix(LocationManager.GPS_PROVIDER, 1.0, 2.0, 1000)
        fix(LocationManager.NETWORK_PROVIDER, 3.0, 4.0, 2000)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // Two fixes and an enabled provider exist, but no permission is granted yet, so null is
        // expected.
        assertNull(LocationHelper.getCurrentLocation(app))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(3.0 to 4.0, LocationHelper.getCurrentLocation(app))
        assertNull(LocationHelper.getCurrentLocation(null))
    }

    @Test
    fun noFixGivesNull() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertNull(LocationHelper.getCurrentLocation(app))
    }
}
