/*
 * Runs a foreground service that shows one ongoing, silent notification with game stage progress.
 * It keeps the latest state in shared preferences so that a restarted service can draw it again.
 * Callers use the companion: startOrUpdate sends state in an intent, while end and endAll run the
 * adapter's end hook, clear the stored state and stop the service. Each state that onStartCommand
 * receives is stored, built into a notification, passed to the adapter and then shown in the
 * foreground. isActive reports the stored flag, which persist sets and clearPersistedState resets.
 */
package com.peltaro.track.liveactivity

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.peltaro.track.MainActivity
import com.peltaro.track.R

import java.util.Locale

class GameLiveForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_END_ALL) {
            clearAndStop()
            return START_NOT_STICKY
        }

        // A restart after START_STICKY delivers a null intent, so the last stored state is used
        // instead; with neither, the service stops itself.
        val state = GameLiveState.fromIntent(intent) ?: readPersistedState()
        if (state == null) {
            clearAndStop()
            return START_NOT_STICKY
        }

        // Storing first means a later restart or a currentState call sees this state, and it also
        // sets the active flag.
        persist(state)
        showForegroundNotification(state)
        // START_STICKY lets the system recreate the service, which then redraws from the stored
        // state.
        return START_STICKY
    }

    private fun showForegroundNotification(state: GameLiveState) {
        val notification = buildNotification(state)
        val adapter = DomesticIslandAdapterRegistry.current()
        // Enrichment runs on the built notification before startForeground, so whatever the
        // adapter adds is in place when the notification is first shown.
        adapter.enrich(this, notification, state)

        // From API 34 startForeground must be given a foreground service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        // The adapter hears about the change only after the notification is in the foreground.
        adapter.onStateChanged(this, state)
    }

    private fun buildNotification(state: GameLiveState): Notification {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            action = ACTION_OPEN_GAME
            putExtra("gameSessionId", state.gameSessionId)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap opens the latest session id.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Matching ignores case; any state other than waiting_photo or completed, including an
        // empty one, gets the in-progress title.
        val title = when (state.state.lowercase(Locale.ROOT)) {
            "waiting_photo" -> "${state.gameName} · 待上传照片"
            "completed" -> "${state.gameName} · 探索完成"
            else -> "${state.gameName} · 探索中"
        }
        // A blank stage name falls back to a numbered stage, and safeStage is raised to at least 1
        // only for the text: stage 0 of 5 reads "1 / 5" while the progress bar below still shows
        // 0.
        val stageText = if (state.stageName.isNotBlank()) {
            state.stageName
        } else {
            "第 ${state.safeStage.coerceAtLeast(1)} / ${state.safeTotalStages} 关"
        }
        val content = if (state.parentActionRequired) {
            "$stageText · 需要家长协助"
        } else {
            stageText
        }

        // Ongoing, silent and alert-once keep repeated updates from making sound, and the progress
        // bar takes safeStage out of safeTotalStages without the text's clamping.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(content)
            .setContentIntent(pendingIntent)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setShowWhen(false)
            .setProgress(state.safeTotalStages, state.safeStage, false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Low importance with no sound or vibration; if the channel already exists, creating it
        // again does not change its importance.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "探索进度",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "在探索游戏进行时持续显示关卡进度"
            setSound(null, null)
            enableVibration(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun readPersistedState(): GameLiveState? {
        val json = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(KEY_STATE, null)
        return GameLiveState.fromJson(json)
    }

    private fun persist(state: GameLiveState) {
        getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_STATE, state.toJson())
            .putBoolean(KEY_ACTIVE, true)
            .apply()
    }

    /**
     * Stored state is cleared before stopping, so readPersistedState finds nothing afterwards.
     */
    private fun clearAndStop() {
        clearPersistedState(this)
        // STOP_FOREGROUND_REMOVE takes the notification down along with the foreground status.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    companion object {
        private const val ACTION_START_OR_UPDATE =
            "com.peltaro.track.liveactivity.START_OR_UPDATE"
        private const val ACTION_END_ALL = "com.peltaro.track.liveactivity.END_ALL"
        private const val ACTION_OPEN_GAME = "com.peltaro.track.liveactivity.OPEN_GAME"

        private const val CHANNEL_ID = "peltaro_game_live"
        /**
         * One fixed id for every session, so starting a new game replaces the previous game's
         * notification.
         */
        private const val NOTIFICATION_ID = 7310
        private const val PREFERENCES = "peltaro_game_live_activity"
        private const val KEY_STATE = "current_state"
        private const val KEY_ACTIVE = "active"

        /**
         * From API 26 this uses startForegroundService, which needs startForeground to follow
         * soon; onStartCommand does that unless it finds no state.
         */
        fun startOrUpdate(context: Context, state: GameLiveState) {
            val intent = Intent(context, GameLiveForegroundService::class.java)
                .setAction(ACTION_START_OR_UPDATE)
            ContextCompat.startForegroundService(context, state.writeTo(intent))
        }

        fun end(context: Context, gameSessionId: String) {
            val current = currentState(context)
            // A request for a session other than the stored one is ignored; if nothing is stored,
            // everything is still ended.
            if (current != null && current.gameSessionId != gameSessionId) {
                return
            }
            endAll(context)
        }

        /**
         * The adapter's end hook runs first, while the state can still be read; then the state is
         * cleared, the service is stopped and the notification is cancelled directly.
         */
        fun endAll(context: Context) {
            val state = currentState(context)
            if (state != null) {
                DomesticIslandAdapterRegistry.current().end(context, state)
            }
            clearPersistedState(context)
            context.stopService(Intent(context, GameLiveForegroundService::class.java))
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(NOTIFICATION_ID)
        }

        /**
         * Reports only the stored flag, not whether the service process is actually running.
         */
        fun isActive(context: Context): Boolean =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(KEY_ACTIVE, false)

        /**
         * Returns whatever fromJson makes of the stored JSON, or of null when nothing is stored.
         */
        fun currentState(context: Context): GameLiveState? {
            val json = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(KEY_STATE, null)
            return GameLiveState.fromJson(json)
        }

        /**
         * apply writes to disk in the background, but the in-memory preferences change at once, so
         * a following read in the same process already sees the cleared state.
         */
        private fun clearPersistedState(context: Context) {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_STATE)
                .putBoolean(KEY_ACTIVE, false)
                .apply()
        }
    }
}
