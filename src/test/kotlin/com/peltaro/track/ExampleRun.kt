package com.peltaro.track

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start: MainActivity launched as Android does, and the Dart side's calls on each
 * channel, with each reply printed. Left out of the test run; README.md says how to start it.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val dart = DartSide()
        fun show(channel: String, method: String, arguments: Any? = null) =
            println("$channel.$method -> ${dart.call(channel, method, arguments)}")

        show("gallery", "saveImage", mapOf("bytes" to byteArrayOf(1, 2, 3), "fileName" to "my poster:v1"))
        show("amap_search", "searchCityCenter", mapOf("provinceName" to "浙江省", "cityName" to "杭州"))
        show("amap_launcher", "openMarker", mapOf("latitude" to 30.2741, "longitude" to 120.1551, "title" to "西湖"))
        show("push", "getPermissionStatus")
        show("live_activity", "getStatus")
    }
}
