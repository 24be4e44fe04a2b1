package com.peltaro.track

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity launched as Android does, with the Dart side's calls answered through its engine. */
class DartSide {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val messenger: BinaryMessenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /** Calls a channel method and lets the main thread run until the app has answered. */
    fun call(channel: String, method: String, arguments: Any? = null): BinaryMessenger.Reply {
        val reply = messenger.callFromDart("peltaro_track/$channel", method, arguments)
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }
}
