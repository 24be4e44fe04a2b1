package com.peltaro.track

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveActivityTest {
    private val dart = DartSide()

    @Test
    fun getStatusOnTheDefaultMakerAnswersTheStandardCapability() {
        val expected = mapOf(
            "vendor" to android.os.Build.MANUFACTURER,
            "mode" to "standard_notification",
            "vendorIslandAvailable" to false,
            "reason" to "standard_android_notification",
            "protocolVersion" to 0,
            "notificationPermissionGranted" to true,
            "serviceRunning" to false,
        )
        assertEquals(expected, dart.call("live_activity", "getStatus").value)
    }
}
