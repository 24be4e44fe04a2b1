/*
 * Checks MainActivity's gallery, amap_launcher and push channels through DartSide, reading the
 * results from Robolectric's shadows. Saved images are seen as content resolver inserts and
 * updates; sharing and the map app are seen as cache files and started intents. The notification
 * prompt shows up in the requested permissions, and opened notifications in the messages sent back
 * to Dart. Each test launches its own activity, so started intents and resolver statements never
 * mix between tests.
 */
package com.peltaro.track

import android.Manifest
import android.app.NotificationManager
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val image = byteArrayOf(1, 2, 3, 4)

    @Test
    fun saveImagePutsThePosterIntoTheGallery() {
        val dart = DartSide()
        val resolver = shadowOf(dart.activity.contentResolver)
        val written = ByteArrayOutputStream()
        // The first row Robolectric's MediaStore inserts.
        val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)
        // Bytes written to the new row's output stream land in written, which is how the test sees
        // the poster's content.
        resolver.registerOutputStream(uri, written)

        val reply = dart.call("gallery", "saveImage", mapOf("bytes" to image, "fileName" to "my poster:v1"))

        assertTrue(reply.answered && reply.errorCode == null)
        val inserted = resolver.insertStatements.single().contentValues
        // The space and the colon become underscores, and .png is added because the name has no
        // image suffix.
        assertEquals("my_poster_v1.png", inserted.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("image/png", inserted.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertEquals("Pictures/PeltaRo", inserted.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertArrayEquals(image, written.toByteArray())
        val update = resolver.updateStatements.single()
        // The single update sets IS_PENDING to 0 on that same row once the bytes have been
        // written.
        assertEquals(uri to 0, update.uri to update.contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))
    }

    @Test
    fun shareImageOffersTheFileThroughAChooser() {
        val dart = DartSide()
        dart.call("gallery", "shareImage", mapOf("bytes" to image, "fileName" to "海报 1.jpg"))

        // The space in the name becomes an underscore, the .jpg suffix is kept, and the file goes
        // under the cache's share folder.
        assertArrayEquals(image, File(dart.activity.cacheDir, "share/海报_1.jpg").readBytes())
        val chooser = shadowOf(dart.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER to "分享海报", chooser.action to chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The content URI carries the same path with the non-ASCII name percent-encoded, and the
        // read grant flag lets the receiving app open it.
        assertEquals(
            Uri.parse("content://com.peltaro.track.fileprovider/share/%E6%B5%B7%E6%8A%A5_1.jpg"),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java),
        )
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun missingOrEmptyBytesAreRejected() {
        val dart = DartSide()
        for (method in listOf("saveImage", "shareImage")) {
            // A missing bytes entry and an empty array fail in the same way, and nothing reaches
            // MediaStore.
            for (arguments in listOf(mapOf("fileName" to "a.png"), mapOf("bytes" to ByteArray(0)))) {
                assertEquals("EMPTY_IMAGE", dart.call("gallery", method, arguments).errorCode)
            }
        }
        assertTrue(shadowOf(dart.activity.contentResolver).insertStatements.isEmpty())
    }

    @Test
    fun fileNamesAreCleanedAndTypedByTheirSuffix() {
        val dart = DartSide()
        // Each path, wildcard, quote or bracket character becomes an underscore. .JPG is kept and
        // typed as JPEG, while .jpeg is not taken as a suffix and gets .png appended. A single
        // space becomes _.png, and an empty name takes the default.
        val names = mapOf(
            "a/b\\c*?\"<>|.JPG" to ("a_b_c______.JPG" to "image/jpeg"),
            "a.jpeg" to ("a.jpeg.png" to "image/png"),
            " " to ("_.png" to "image/png"),
            "" to ("peltaro_poster.png" to "image/png"),
        )
        for ((name, expected) in names) {
            dart.call("gallery", "saveImage", mapOf("bytes" to image, "fileName" to name))
            val values = shadowOf(dart.activity.contentResolver).insertStatements.last().contentValues
            assertEquals(expected, values.getAsString(MediaStore.Images.Media.DISPLAY_NAME) to values.getAsString(MediaStore.Images.Media.MIME_TYPE))
        }
    }

    @Test
    fun openMarkerStartsTheMapApp() {
        val dart = DartSide()
        val marker = mapOf("latitude" to 30.25, "longitude" to 120.15, "title" to "西湖")
        assertEquals(true, dart.call("amap_launcher", "openMarker", marker).value)
        val started = shadowOf(dart.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "com.autonavi.minimap", started.action to started.`package`)
        assertEquals(
            "androidamap://viewMap?sourceApplication=peltaro&poiname=西湖&lat=30.25&lon=120.15&dev=0",
            Uri.decode(started.dataString),
        )

        // A latitude of zero is refused without starting anything.
        assertEquals(false, dart.call("amap_launcher", "openMarker", marker + ("latitude" to 0.0)).value)
        assertNull(shadowOf(dart.activity).nextStartedActivity)
        // With activity checking on, no installed app resolves the map intent, so the launch
        // reports false.
        shadowOf(dart.activity.application).checkActivities(true)
        assertEquals(false, dart.call("amap_launcher", "openMarker", marker).value)
    }

    @Test
    fun pushPermissionIsAskedOnceAndAnsweredByTheResult() {
        val dart = DartSide()
        // With notifications enabled the status is authorized; once they are switched off and
        // nothing has been granted, it is notDetermined.
        assertEquals("authorized", dart.call("push", "getPermissionStatus").value)
        shadowOf(dart.activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertEquals("notDetermined", dart.call("push", "getPermissionStatus").value)
        assertTrue(dart.call("push", "registerForRemoteNotifications").answered)

        // In the first round, an empty result array, as an interrupted dialog gives, answers
        // false; the second round grants. In both rounds, a second request while the dialog is
        // open fails with PERMISSION_IN_PROGRESS.
        for ((grantResults, granted) in listOf(intArrayOf() to false, intArrayOf(PackageManager.PERMISSION_GRANTED) to true)) {
            val request = dart.call("push", "requestPermission")
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(dart.activity).lastRequestedPermission.requestedPermissions.toList())
            assertEquals("PERMISSION_IN_PROGRESS", dart.call("push", "requestPermission").errorCode)
            dart.answerPermissions(grantResults)
            assertEquals(granted, request.value)
        }

        // Once granted, the answer is the notification switch, still off.
        assertEquals(false, dart.call("push", "requestPermission").value)
    }

    @Test
    fun openedNotificationsReachDartOnce() {
        val launch = Intent(Intent.ACTION_VIEW, Uri.parse("peltaro://game/g1")).putExtra("gameSessionId", "g1")
        val dart = DartSide(launch)
        // The launch intent is held until Dart asks for it, with its data URI reported as route; a
        // second consume finds nothing.
        assertEquals(mapOf("gameSessionId" to "g1", "route" to "peltaro://game/g1"), dart.call("push", "consumePendingNotification").value)
        assertNull(dart.call("push", "consumePendingNotification").value)

        dart.call("push", "notificationHandlerReady")
        val opened = Intent(Intent.ACTION_VIEW, Uri.parse("peltaro://ignored"))
            .putExtra("route", "/game/g2")
            .putExtra("score", 1.5f)
            .putExtra("tags", arrayOf("a", "b"))
            .putExtra("nested", Bundle().apply { putShort("level", 3) })
        // After notificationHandlerReady, an opened intent goes to Dart directly. The route extra
        // is used instead of the data URI, the float arrives as a double, the string array as a
        // list, and the nested Bundle as a map holding the short as an Int.
        dart.controller.newIntent(opened)
        val (channel, call) = dart.messenger.sentToDart.single()
        assertEquals("peltaro_track/push" to "notificationOpened", channel to call.method)
        val expected = mapOf("route" to "/game/g2", "score" to 1.5, "tags" to listOf("a", "b"), "nested" to mapOf("level" to 3))
        assertEquals(expected, call.arguments)
        // Nothing is left pending after a direct delivery.
        assertNull(dart.call("push", "consumePendingNotification").value)
    }
}
