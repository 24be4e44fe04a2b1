/*
 * Drives MainActivity under Robolectric the way the Flutter side and Android would. call sends a
 * method call on a peltaro_track channel through the engine's messenger, then idles the main
 * looper so the reply is filled in. The other methods play Android's part for the live-activity
 * service, the permission dialog and the notification shade. The service controller is kept
 * between runStartedService calls, so a later intent reaches the same instance, and
 * liveNotification reads what that service posted.
 */
package com.peltaro.track

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.peltaro.track.liveactivity.GameLiveForegroundService
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** MainActivity launched as Android does, with the Dart side's calls answered through its engine. */
class DartSide(launchIntent: Intent? = null) {
    /**
     * setup runs the activity through create, start and resume, so the Flutter engine is attached
     * before messenger is read below.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup()
    val activity: MainActivity = controller.get()
    val messenger: BinaryMessenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /** Calls a channel method and lets the main thread run until the app has answered. */
    fun call(channel: String, method: String, arguments: Any? = null): BinaryMessenger.Reply {
        val reply = messenger.callFromDart("peltaro_track/$channel", method, arguments)
        // Without this, replies posted to the main thread would still be pending when the caller
        // reads the reply.
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    private val notifications get() = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private var service: ServiceController<GameLiveForegroundService>? = null

    /**
     * Android's part: hands the intent the app last started the service with to the running
     * service, creating it when none runs. A restart is a sticky restart in a new process, the
     * old one's notifications gone.
     */
    fun runStartedService(intent: Intent? = shadowOf(activity.application).nextStartedService, restart: Boolean = false) {
        if (restart) notifications.cancelAll()
        // The existing service is reused unless this is a restart or it stopped itself; in either
        // of those cases a fresh instance is built and created with the intent.
        val running = service?.takeIf { !restart && !shadowOf(it.get()).isStoppedBySelf }
            ?: Robolectric.buildService(GameLiveForegroundService::class.java, intent).create()
        service = running
        // Every call passes flags 0 and start id 1; a null intent here is what a sticky restart
        // delivers.
        running.get().onStartCommand(intent, 0, 1)
    }

    /**
     * Android's part: the user answers the permission dialog the activity opened (no results when
     * it was interrupted); what is granted is granted, and the answer is delivered as Android does.
     */
    fun answerPermissions(grantResults: IntArray) {
        val request = shadowOf(activity).lastRequestedPermission
        // Fewer results than requested permissions trims the names as well, so an empty array
        // answers with no names, as an interrupted request does.
        val names = request.requestedPermissions.take(grantResults.size).toTypedArray()
        names.filterIndexed { i, _ -> grantResults[i] == PackageManager.PERMISSION_GRANTED }
            .forEach { shadowOf(activity.application).grantPermissions(it) }
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grantResults)
        // The activity's own result dispatch is called by reflection, so the answer arrives
        // through the same path a real dialog result takes.
        ReflectionHelpers.callInstanceMethod<Unit>(
            activity,
            "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode),
            ClassParameter.from(Intent::class.java, answer),
        )
    }

    /** The notification shown under the live activity's id, or null. */
    fun liveNotification(): Notification? =
        shadowOf(notifications).getNotification(7310)
}
