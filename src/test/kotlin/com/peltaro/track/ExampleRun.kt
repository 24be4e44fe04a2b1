/*
 * Walks every channel once in a fixed order and prints each reply, showing the app's behaviour end
 * to end instead of asserting it. Gallery, map search and map launcher calls come first. Next
 * comes the push permission flow, with the dialog answered as granted. A live activity is then
 * started, updated, tapped, restarted stickily and ended, and the posted notification is printed
 * after each service change. The maker is set in init, after the activity has already been
 * launched by the field above.
 */
package com.peltaro.track

import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/**
 * The app's start: MainActivity launched as Android does, and the Dart side's calls on each
 * channel, with each reply printed. With -Dmaker=xiaomi, honor, oppo or vivo it runs on that
 * maker's phone with the island ready (Phones); another name only sets Build.MANUFACTURER.
 * Left out of the test run; README.md says how to start it.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    // Launched from a tapped notification, whose payload waits for Dart.
    private val dart = DartSide(Intent().putExtra("gameSessionId", "g0"))

    init {
        val app = dart.activity.application
        // An unset property leaves Robolectric's default maker in place.
        when (val maker = System.getProperty("maker").orEmpty()) {
            "" -> Unit
            "xiaomi" -> Phones.xiaomi(app)
            "honor" -> Phones.honor(app)
            "oppo" -> Phones.intentIsland(app, "OPPO", "OPPO")
            "vivo" -> Phones.intentIsland(app, "vivo", "VIVO")
            else -> ShadowBuild.setManufacturer(maker)
        }
    }

    private fun show(channel: String, method: String, arguments: Any? = null) =
        println("$channel.$method -> ${dart.call(channel, method, arguments)}")

    /**
     * Prints the title, the text and the progress as value/max, plus the island ticker only when
     * the notification carries the focus parameter; it prints none when nothing is posted.
     */
    private fun showNotification() = println("  notification 7310: " + (dart.liveNotification()?.extras?.let {
        "${it.getString(Notification.EXTRA_TITLE)} | ${it.getCharSequence(Notification.EXTRA_TEXT)} | " +
            "${it.getInt(Notification.EXTRA_PROGRESS)}/${it.getInt(Notification.EXTRA_PROGRESS_MAX)}" +
            (it.getString("miui.focus.param")?.let { param -> " | super island: " + JSONObject(param).getJSONObject("param_v2").getString("ticker") } ?: "")
    } ?: "none"))

    /**
     * A chooser wraps its target in EXTRA_INTENT, so the wrapped intent and its extras are printed
     * beside it; null means nothing was started.
     */
    private fun showStartedActivity() = println("  started: ${shadowOf(dart.activity).nextStartedActivity?.let { intent ->
        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { "$intent around $it ${it.extras}" } ?: "$intent"
    }}")

    @Test
    fun run() {
        val poster = mapOf("bytes" to byteArrayOf(1, 2, 3), "fileName" to "my poster:v1")
        show("gallery", "saveImage", poster)
        println("  MediaStore: ${shadowOf(dart.activity.contentResolver).insertStatements.map { it.contentValues }}")
        show("gallery", "shareImage", poster)
        showStartedActivity()
        show("amap_search", "searchCityCenter", mapOf("provinceName" to "浙江省", "cityName" to "杭州"))
        show("amap_search", "searchCityCenter", mapOf("provinceName" to "浙江省", "cityName" to "湖州市"))
        show("amap_launcher", "openMarker", mapOf("latitude" to 30.2741, "longitude" to 120.1551, "title" to "西湖"))
        showStartedActivity()
        show("push", "getPermissionStatus")
        // This call goes straight through the messenger instead of through show, and its reply is
        // printed only after the dialog has been answered with a grant.
        val request = dart.messenger.callFromDart("peltaro_track/push", "requestPermission")
        dart.answerPermissions(intArrayOf(PackageManager.PERMISSION_GRANTED))
        println("push.requestPermission -> $request (granted in the dialog)")
        show("push", "consumePendingNotification")
        show("push", "notificationHandlerReady")

        val game = mapOf("gameSessionId" to "g1", "gameName" to "寻宝", "totalStages" to 5)
        show("live_activity", "start", game + ("stage" to 1))
        // start only asks Android to start the service; this hands that intent to the service so
        // that there is a notification to print.
        dart.runStartedService()
        showNotification()
        show("live_activity", "getStatus")
        show("live_activity", "update", game + mapOf("stage" to 2, "state" to "waiting_photo", "parentActionRequired" to true))
        dart.runStartedService()
        showNotification()
        // Simulates a tap on the notification by delivering its content intent's saved intent to
        // the running activity.
        dart.controller.newIntent(shadowOf(dart.liveNotification()!!.contentIntent).savedIntent)
        println("  notification tapped, sent to Dart: " +
            dart.messenger.sentToDart.joinToString { (channel, call) -> "$channel.${call.method} ${call.arguments}" })
        println("  sticky restart:")
        // A null intent with restart drops the old notifications, so what is printed next is
        // rebuilt from the state the service stored.
        dart.runStartedService(intent = null, restart = true)
        showNotification()
        // Ending an unrelated session leaves the notification as it was; only g1 removes it.
        show("live_activity", "end", mapOf("gameSessionId" to "other"))
        showNotification()
        show("live_activity", "end", mapOf("gameSessionId" to "g1"))
        showNotification()
        show("live_activity", "getStatus")
    }
}
