/*
 * Exposes the live progress notification to Flutter over one method channel. start and update both
 * hand parsed state to the foreground service, end and endAll stop it, and getStatus reports the
 * adapter's capability together with the notification permission and the stored active flag.
 * Failures come back as channel errors: one code for bad arguments and another for anything else.
 */
package com.peltaro.track.liveactivity

import android.content.Context

import androidx.core.app.NotificationManagerCompat

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object GameLiveActivityBridge {
    /**
     * Dart calls made on any other channel name reach no handler.
     */
    private const val CHANNEL = "peltaro_track/live_activity"

    fun register(context: Context, flutterEngine: FlutterEngine) {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                handle(context, call, result)
            }
    }

    private fun handle(context: Context, call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "start", "update" -> {
                    // An argument that is not a map is passed on as null rather than failing the
                    // cast.
                    val state = GameLiveState.fromArguments(call.arguments as? Map<*, *>)
                    GameLiveForegroundService.startOrUpdate(context, state)
                    // Replies with the parsed session id once the start request is sent, without
                    // waiting for the service to start.
                    result.success(state.gameSessionId)
                }
                "end" -> {
                    // A missing or whitespace-only id trims to empty and fails the require, which
                    // the caller sees as INVALID_LIVE_ACTIVITY_ARGUMENTS.
                    val gameSessionId = call.argument<String>("gameSessionId")?.trim().orEmpty()
                    require(gameSessionId.isNotEmpty()) { "gameSessionId is required" }
                    GameLiveForegroundService.end(context, gameSessionId)
                    result.success(null)
                }
                "endAll" -> {
                    GameLiveForegroundService.endAll(context)
                    result.success(null)
                }
                "getStatus" -> {
                    // serviceRunning comes from the stored flag, not from checking whether the
                    // service is running.
                    val capability = DomesticIslandAdapterRegistry.current().capability(context)
                    result.success(
                        capability.toMap(
                            notificationPermissionGranted = NotificationManagerCompat.from(context).areNotificationsEnabled(),
                            serviceRunning = GameLiveForegroundService.isActive(context),
                        )
                    )
                }
                else -> result.notImplemented()
            }
        } catch (error: IllegalArgumentException) {
            // IllegalArgumentException, which includes failed require checks, is caught before the
            // general Exception so it keeps its own error code.
            result.error("INVALID_LIVE_ACTIVITY_ARGUMENTS", error.message, null)
        } catch (error: Exception) {
            result.error("LIVE_ACTIVITY_FAILED", error.message, null)
        }
    }
}
