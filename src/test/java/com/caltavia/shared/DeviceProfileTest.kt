package com.caltavia.shared

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceProfileTest {
    private fun profile(qualifiers: String): String {
        RuntimeEnvironment.setQualifiers(qualifiers)
        return DeviceProfileDetector.detect(RuntimeEnvironment.getApplication()).runtimeTag()
    }

    @Test
    fun televisionTabletOrPhoneInEitherOrientation() {
        assertEquals("TV_LANDSCAPE", profile("sw720dp-land-television"))
        assertEquals("TV_PORTRAIT", profile("sw720dp-port-television"))
        assertEquals("TABLET_LANDSCAPE", profile("sw600dp-land"))
        assertEquals("TABLET_PORTRAIT", profile("sw800dp-port"))
        assertEquals("PHONE_PORTRAIT", profile("sw360dp-port"))
        assertEquals("PHONE_LANDSCAPE", profile("sw599dp-land"))
    }
}
