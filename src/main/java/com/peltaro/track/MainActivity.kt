/*
 * Connects the Flutter side to Android services over four method channels: push-notification
 * permission and delivery, saving or sharing image bytes, finding a city's center point through
 * the map search SDK, and opening an external map app at a marker. configureFlutterEngine
 * registers every channel and captures any notification intent that launched the activity, and
 * onNewIntent captures later ones. A notification payload waits in pendingPushNotification until
 * Dart calls consumePendingNotification, or goes straight out as notificationOpened once Dart has
 * sent notificationHandlerReady. A permission request parks its Result until
 * onRequestPermissionsResult answers it. The city lookup chains asynchronous POI searches and then
 * a geocode, and each lookup answers its Result once.
 */
package com.peltaro.track

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.ServiceSettings
import com.amap.api.services.geocoder.GeocodeQuery
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.amap.api.services.core.PoiItem
import com.peltaro.track.liveactivity.GameLiveActivityBridge
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream

class MainActivity : FlutterActivity() {
    /**
     * Kept so capturePushIntent can call notificationOpened later. It stays null until
     * configurePushPermissionChannel runs.
     */
    private var pushChannel: MethodChannel? = null
    /**
     * Only Dart's notificationHandlerReady call sets this, and nothing here resets it. Until then,
     * even intents that arrive after launch are queued instead of sent.
     */
    private var pushNotificationHandlerReady = false
    /**
     * Holds one payload at most, so a newer intent replaces one that Dart has not yet consumed.
     */
    private var pendingPushNotification: Map<String, Any?>? = null

    /**
     * Allows one outstanding permission request at a time. A second request while this is set gets
     * PERMISSION_IN_PROGRESS.
     */
    private var pendingPushPermissionResult: MethodChannel.Result? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The push channel is created before capturePushIntent so pushChannel exists. The launch
        // intent uses deliverImmediately = false because Dart cannot be ready yet, so its payload
        // is queued for consumePendingNotification.
        configurePushPermissionChannel(flutterEngine)
        capturePushIntent(intent, deliverImmediately = false)
        GameLiveActivityBridge.register(this, flutterEngine)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "peltaro_track/gallery")
            .setMethodCallHandler { call, result ->
                val bytes = call.argument<ByteArray>("bytes")
                val fileName = call.argument<String>("fileName") ?: "peltaro_atlas.jpg"
                // Bytes are checked before the method is dispatched, so even an unknown method
                // name with empty bytes gets EMPTY_IMAGE instead of notImplemented.
                if (bytes == null || bytes.isEmpty()) {
                    result.error("EMPTY_IMAGE", "图片数据为空", null)
                    return@setMethodCallHandler
                }
                try {
                    when (call.method) {
                        "saveImage" -> {
                            saveImage(bytes, fileName)
                            result.success(null)
                        }

                        "shareImage" -> {
                            shareImage(bytes, fileName)
                            result.success(null)
                        }

                        else -> result.notImplemented()
                    }
                } catch (error: Exception) {
                    // Any exception from saving or sharing ends up here, including the
                    // IllegalStateException thrown by saveImage and FileProvider failures, and
                    // Dart receives its message.
                    result.error("IMAGE_ACTION_FAILED", error.message, null)
                }
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "peltaro_track/amap_search")
            .setMethodCallHandler { call, result ->
                if (call.method != "searchCityCenter") {
                    result.notImplemented()
                    return@setMethodCallHandler
                }

                val provinceName = call.argument<String>("provinceName").orEmpty()
                val cityName = call.argument<String>("cityName").orEmpty()
                // The result is answered later from a search callback, not before this returns.
                searchCityCenter(provinceName, cityName, result)
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "peltaro_track/amap_launcher")
            .setMethodCallHandler { call, result ->
                if (call.method != "openMarker") {
                    result.notImplemented()
                    return@setMethodCallHandler
                }
                // Missing coordinates default to 0.0, which openAmapMarker rejects, so Dart gets
                // false and no activity starts.
                val latitude = call.argument<Double>("latitude") ?: 0.0
                val longitude = call.argument<Double>("longitude") ?: 0.0
                val title = call.argument<String>("title") ?: "目的地"
                result.success(openAmapMarker(latitude, longitude, title))
            }

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updating the stored intent makes later getIntent calls return the newest notification
        // intent.
        setIntent(intent)
        // With deliverImmediately = true, the payload goes out over notificationOpened if Dart's
        // handler is ready. Otherwise it is queued like the launch intent.
        capturePushIntent(intent, deliverImmediately = true)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != pushPermissionRequestCode) {
            return
        }
        // An empty grantResults, which happens when the request is interrupted, counts as denied.
        // Only the first entry is read because only one permission is requested.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        pendingPushPermissionResult?.success(granted)
        pendingPushPermissionResult = null
    }

    private fun configurePushPermissionChannel(flutterEngine: FlutterEngine) {
        val channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "peltaro_track/push"
        )
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "requestPermission" -> requestPushPermission(result)
                "registerForRemoteNotifications" -> result.success(null)
                "getPermissionStatus" -> result.success(
                    if (areNotificationsEnabled()) "authorized" else "notDetermined"
                )
                "notificationHandlerReady" -> {
                    pushNotificationHandlerReady = true
                    Log.d(pushLogTag, "Flutter notification handler ready")
                    result.success(null)
                }
                "consumePendingNotification" -> {
                    Log.d(pushLogTag, "consume pending notification: ${pendingPushNotification != null}")
                    // Read-once: the payload is returned and then cleared, so a second call
                    // returns null.
                    result.success(pendingPushNotification)
                    pendingPushNotification = null
                }
                else -> result.notImplemented()
            }
        }
        pushChannel = channel
    }

    private fun capturePushIntent(intent: Intent?, deliverImmediately: Boolean) {
        // An intent with no extras and no data string yields null and is ignored.
        val payload = intent?.toPushPayload() ?: return
        Log.d(pushLogTag, "capture notification intent immediate=$deliverImmediately keys=${payload.keys}")
        if (deliverImmediately && pushNotificationHandlerReady) {
            // If the channel is missing, the payload is dropped rather than queued.
            val channel = pushChannel ?: return
            channel.invokeMethod("notificationOpened", payload)
        } else {
            pendingPushNotification = payload
        }
    }

    private fun Intent.toPushPayload(): Map<String, Any?>? {
        val payload = linkedMapOf<String, Any?>()
        // Each extra is converted into a channel-safe value under its own key.
        extras?.keySet()?.forEach { key ->
            payload[key] = extras?.get(key).toFlutterChannelValue()
        }

        dataString?.trim()?.takeIf { it.isNotEmpty() }?.let { route ->
            payload.putIfAbsent("route", route)
        }

        // An empty map becomes null so that capturePushIntent ignores the intent.
        return payload.takeIf { it.isNotEmpty() }
    }

    /**
     * Narrows values to what the standard message codec carries. Float becomes Double, Byte and
     * Short become Int, Bundles and Maps become string-keyed maps converted recursively, arrays
     * and iterables become lists, and anything else becomes its toString. Map keys are
     * stringified, so key 1 arrives as "1".
     */
    private fun Any?.toFlutterChannelValue(): Any? {
        return when (this) {
            null -> null
            is String, is Boolean, is Int, is Long, is Double -> this
            is Float -> toDouble()
            is Byte -> toInt()
            is Short -> toInt()
            is Bundle -> linkedMapOf<String, Any?>().also { output ->
                keySet().forEach { key -> output[key] = get(key).toFlutterChannelValue() }
            }
            is Map<*, *> -> linkedMapOf<String, Any?>().also { output ->
                forEach { (key, value) -> output["$key"] = value.toFlutterChannelValue() }
            }
            is Array<*> -> map { it.toFlutterChannelValue() }
            is Iterable<*> -> map { it.toFlutterChannelValue() }
            else -> toString()
        }
    }

    private fun requestPushPermission(result: MethodChannel.Result) {
        // The runtime permission exists only from API 33. Below that, and when the permission is
        // already granted, the answer comes from areNotificationsEnabled, so it reflects the app's
        // notification setting as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                if (pendingPushPermissionResult != null) {
                    result.error("PERMISSION_IN_PROGRESS", "通知权限正在申请中", null)
                    return
                }
                // The Result is stored before the request so that onRequestPermissionsResult can
                // answer it.
                pendingPushPermissionResult = result
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    pushPermissionRequestCode
                )
                return
            }
        }

        result.success(areNotificationsEnabled())
    }

    private fun areNotificationsEnabled(): Boolean {
        return NotificationManagerCompat.from(this).areNotificationsEnabled()
    }

    private fun openAmapMarker(latitude: Double, longitude: Double, title: String): Boolean {
        // A zero in either coordinate returns false without launching anything.
        if (latitude == 0.0 || longitude == 0.0) return false
        val uri = Uri.Builder()
            .scheme("androidamap")
            .authority("viewMap")
            .appendQueryParameter("sourceApplication", "peltaro")
            .appendQueryParameter("poiname", title.ifBlank { "目的地" })
            .appendQueryParameter("lat", latitude.toString())
            .appendQueryParameter("lon", longitude.toString())
            .appendQueryParameter("dev", "0")
            .build()
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            // Limits the intent to one app package. If that app is missing, startActivity throws,
            // and the catch below turns this into false.
            setPackage("com.autonavi.minimap")
        }
        return try {
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun searchCityCenter(
        provinceName: String,
        cityName: String,
        result: MethodChannel.Result
    ) {
        // The city name is used first, with the province as a fallback. For example, provinceName
        // "P" and cityName "  " give city "P".
        val city = cityName.trim().ifEmpty { provinceName.trim() }
        if (city.isEmpty()) {
            result.success(null)
            return
        }

        // Both privacy flags are set on every lookup, before any PoiSearch or GeocodeSearch below
        // is constructed.
        ServiceSettings.updatePrivacyShow(this, true, true)
        ServiceSettings.updatePrivacyAgree(this, true)

        // Try the POI queries in order; fall back to geocoding when none yields a point.
        val poiQueries = listOf("${city}人民政府", "${city}市政府", city)
        // For city "C", three queries are tried: two suffixed forms, then plain "C". The fallback
        // receives the raw province and city names, not the trimmed city.
        searchPoiQueries(poiQueries, city, 0, result) {
            geocodeCity(provinceName, cityName, result)
        }
    }

    private fun searchPoiQueries(
        queries: List<String>,
        city: String,
        index: Int,
        result: MethodChannel.Result,
        fallback: () -> Unit
    ) {
        // Ends the recursion. Each failed search starts the next one from inside its own callback,
        // so the result is answered exactly once: by a hit or by the fallback.
        if (index >= queries.size) {
            fallback()
            return
        }

        // The city scopes the search, but isCityLimit = false allows hits outside it. With
        // pageSize 1, only the top POI is fetched.
        val query = PoiSearch.Query(queries[index], "", city).apply {
            pageSize = 1
            pageNum = 1
            isCityLimit = false
        }
        val search = PoiSearch(this, query)
        search.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
            override fun onPoiSearched(poiResult: PoiResult?, rCode: Int) {
                val point = poiResult?.pois?.firstOrNull()?.latLonPoint
                // Only rCode 1000 with a non-null point counts as a hit. Any other code, or an
                // empty list, moves on to the next query instead of returning an error.
                if (rCode == 1000 && point != null) {
                    result.success(point.toFlutterMap())
                    return
                }
                searchPoiQueries(queries, city, index + 1, result, fallback)
            }

            override fun onPoiItemSearched(poiItem: PoiItem?, rCode: Int) = Unit
        })
        search.searchPOIAsyn()
    }

    private fun geocodeCity(
        provinceName: String,
        cityName: String,
        result: MethodChannel.Result
    ) {
        val city = cityName.trim().ifEmpty { provinceName.trim() }
        if (city.isEmpty()) {
            result.success(null)
            return
        }

        // The province is prefixed when present and different from the city. For example, province
        // "P" and city "C" give query "PC", while a blank city gives city "P" and query "P".
        val queryName = if (provinceName.trim().isNotEmpty() && provinceName != city) {
            "${provinceName.trim()}$city"
        } else {
            city
        }

        val search = GeocodeSearch(this)
        search.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
            override fun onRegeocodeSearched(regeocodeResult: RegeocodeResult?, rCode: Int) = Unit

            override fun onGeocodeSearched(geocodeResult: GeocodeResult?, rCode: Int) {
                val point = geocodeResult?.geocodeAddressList?.firstOrNull()?.latLonPoint
                // As the last step, failure returns null rather than an error, so Dart treats "not
                // found" and a failed search the same way.
                if (rCode == 1000 && point != null) {
                    result.success(point.toFlutterMap())
                } else {
                    result.success(null)
                }
            }
        })
        search.getFromLocationNameAsyn(GeocodeQuery(queryName, city))
    }

    private fun LatLonPoint.toFlutterMap(): Map<String, Double> {
        return mapOf(
            "latitude" to latitude,
            "longitude" to longitude
        )
    }

    private fun saveImage(bytes: ByteArray, fileName: String) {
        // The sanitized name decides the MIME type, so it always matches the stored extension.
        val safeName = safeImageFileName(fileName)
        val mimeType = imageMimeType(safeName)
        // From API 29, the image is inserted through MediaStore with IS_PENDING = 1 and becomes
        // visible only once the flag is cleared after writing. Older versions write straight into
        // the public Pictures/PeltaRo folder and ask the media scanner to index the file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, safeName)
                put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/PeltaRo")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val resolver = applicationContext.contentResolver
            // A failed insert or a null output stream throws, and the channel handler reports it
            // as IMAGE_ACTION_FAILED.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IllegalStateException("无法创建相册文件")
            resolver.openOutputStream(uri)?.use { output ->
                output.write(bytes)
            } ?: throw IllegalStateException("无法写入相册文件")
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        } else {
            val imageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .resolve("PeltaRo")
            if (!imageDir.exists()) {
                imageDir.mkdirs()
            }
            val file = File(imageDir, safeName)
            // FileOutputStream truncates, so an existing file with the same name is overwritten.
            FileOutputStream(file).use { output ->
                output.write(bytes)
            }
            MediaScannerConnection.scanFile(
                applicationContext,
                arrayOf(file.absolutePath),
                arrayOf(mimeType),
                null
            )
        }
    }

    private fun shareImage(bytes: ByteArray, fileName: String) {
        // Shared files are written under cacheDir/share. Sharing the same name again overwrites
        // the earlier file.
        val shareDir = File(cacheDir, "share")
        if (!shareDir.exists()) {
            shareDir.mkdirs()
        }
        val file = File(shareDir, safeImageFileName(fileName))
        FileOutputStream(file).use { output ->
            output.write(bytes)
        }
        // getUriForFile throws IllegalArgumentException if no provider with this authority covers
        // the file, and the channel handler reports that as IMAGE_ACTION_FAILED.
        val uri = FileProvider.getUriForFile(
            this,
            "${applicationContext.packageName}.fileprovider",
            file
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = imageMimeType(file.name)
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this grant, the receiving app could not read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(intent, "分享海报"))
    }

    /**
     * Reserved path characters and runs of whitespace become underscores. A name without a .png or
     * .jpg ending gets ".png" appended, so "my map:1" becomes "my_map_1.png" and "a.jpeg" becomes
     * "a.jpeg.png".
     */
    private fun safeImageFileName(fileName: String): String {
        val cleaned = fileName
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .replace(Regex("\\s+"), "_")
            .trim()
        // Reached only for an empty name; a null name already defaults to "peltaro_atlas.jpg" in
        // the channel handler.
        val fallback = cleaned.ifEmpty { "peltaro_poster.png" }
        return if (fallback.endsWith(".png", ignoreCase = true) ||
            fallback.endsWith(".jpg", ignoreCase = true)
        ) {
            fallback
        } else {
            "$fallback.png"
        }
    }

    private fun imageMimeType(fileName: String): String {
        // Every name other than .png maps to image/jpeg. After safeImageFileName, names end only
        // in .png or .jpg, so both cases are covered.
        return if (fileName.endsWith(".png", ignoreCase = true)) {
            "image/png"
        } else {
            "image/jpeg"
        }
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult so that only this class's own permission request
         * completes pendingPushPermissionResult.
         */
        private const val pushPermissionRequestCode = 7124
        private const val pushLogTag = "PeltaRoPush"
    }
}
