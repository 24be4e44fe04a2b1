/*
 * Holds one game session's progress snapshot and converts it between three forms: an argument map,
 * Intent extras and a JSON string. writeTo and fromIntent share the private extra keys, while
 * toJson and fromJson share camelCase keys. Only fromArguments clamps values as it builds the
 * object. The safe getters clamp again on read, so progress stays within 0..100 for objects from
 * the other paths too.
 */
package com.peltaro.track.liveactivity

import android.content.Intent
import org.json.JSONObject

data class GameLiveState(
    val gameSessionId: String,
    val gameName: String,
    val stage: Int,
    val totalStages: Int,
    val stageName: String,
    val state: String,
    val parentActionRequired: Boolean,
    val updatedAtMillis: Long = System.currentTimeMillis(),
) {
    /**
     * Keeps the divisor at 1 or more so progressPercent never divides by zero; for example, a
     * totalStages of 0 reads as 1.
     */
    val safeTotalStages: Int
        get() = totalStages.coerceAtLeast(1)

    /**
     * Clamps into 0..safeTotalStages: stage 7 with 5 total reads as 5, and stage -2 reads as 0.
     */
    val safeStage: Int
        get() = stage.coerceIn(0, safeTotalStages)

    /**
     * Integer division truncates, so stage 2 of 3 gives 200 / 3 = 66.
     */
    val progressPercent: Int
        get() = ((safeStage * 100) / safeTotalStages).coerceIn(0, 100)

    /**
     * Stores the raw stage and totalStages rather than the clamped values, so fromIntent reads
     * back exactly what was put. It returns the same intent it was given.
     */
    fun writeTo(intent: Intent): Intent = intent.apply {
        putExtra(EXTRA_GAME_SESSION_ID, gameSessionId)
        putExtra(EXTRA_GAME_NAME, gameName)
        putExtra(EXTRA_STAGE, stage)
        putExtra(EXTRA_TOTAL_STAGES, totalStages)
        putExtra(EXTRA_STAGE_NAME, stageName)
        putExtra(EXTRA_STATE, state)
        putExtra(EXTRA_PARENT_ACTION_REQUIRED, parentActionRequired)
        putExtra(EXTRA_UPDATED_AT, updatedAtMillis)
    }

    fun toJson(): String =
        JSONObject().apply {
            put("gameSessionId", gameSessionId)
            put("gameName", gameName)
            put("stage", stage)
            put("totalStages", totalStages)
            put("stageName", stageName)
            put("state", state)
            put("parentActionRequired", parentActionRequired)
            put("updatedAtMillis", updatedAtMillis)
        }.toString()

    companion object {
        private const val EXTRA_GAME_SESSION_ID = "game_session_id"
        private const val EXTRA_GAME_NAME = "game_name"
        private const val EXTRA_STAGE = "stage"
        private const val EXTRA_TOTAL_STAGES = "total_stages"
        private const val EXTRA_STAGE_NAME = "stage_name"
        private const val EXTRA_STATE = "state"
        private const val EXTRA_PARENT_ACTION_REQUIRED = "parent_action_required"
        private const val EXTRA_UPDATED_AT = "updated_at"

        // A missing or whitespace-only gameSessionId makes require throw IllegalArgumentException.
        // Numbers are read only when the value is a Number, so a string "3" falls back to the
        // default. totalStages is clamped first so that stage can be clamped into it; stage 9 with
        // totalStages 4 gives 4. Only a Boolean true sets parentActionRequired. updatedAtMillis
        // takes the current time.
        fun fromArguments(arguments: Map<*, *>?): GameLiveState {
            val sessionId = arguments?.get("gameSessionId")?.toString()?.trim().orEmpty()
            require(sessionId.isNotEmpty()) { "gameSessionId is required" }

            val gameName = arguments?.get("gameName")?.toString()?.trim().orEmpty()
                .ifEmpty { "亲子探索" }
            val totalStages = (arguments?.get("totalStages") as? Number)?.toInt()?.coerceAtLeast(1) ?: 1

            return GameLiveState(
                gameSessionId = sessionId,
                gameName = gameName,
                totalStages = totalStages,
                stage = ((arguments?.get("stage") as? Number)?.toInt() ?: 0).coerceIn(0, totalStages),
                stageName = arguments?.get("stageName")?.toString()?.trim().orEmpty(),
                state = arguments?.get("state")?.toString()?.trim().orEmpty().ifEmpty { "in_progress" },
                parentActionRequired = arguments?.get("parentActionRequired") == true,
            )
        }

        // Returns null for a null intent or a blank session id. Stage values come back unclamped
        // here and depend on the safe getters. stageName is not trimmed.
        fun fromIntent(intent: Intent?): GameLiveState? {
            val sessionId = intent?.getStringExtra(EXTRA_GAME_SESSION_ID)?.trim().orEmpty()
            if (sessionId.isEmpty()) return null

            return GameLiveState(
                gameSessionId = sessionId,
                gameName = intent?.getStringExtra(EXTRA_GAME_NAME)?.ifBlank { "亲子探索" } ?: "亲子探索",
                stage = intent?.getIntExtra(EXTRA_STAGE, 0) ?: 0,
                totalStages = intent?.getIntExtra(EXTRA_TOTAL_STAGES, 1) ?: 1,
                stageName = intent?.getStringExtra(EXTRA_STAGE_NAME).orEmpty(),
                state = intent?.getStringExtra(EXTRA_STATE)?.ifBlank { "in_progress" } ?: "in_progress",
                parentActionRequired = intent?.getBooleanExtra(EXTRA_PARENT_ACTION_REQUIRED, false) ?: false,
                updatedAtMillis = intent?.getLongExtra(
                    EXTRA_UPDATED_AT,
                    System.currentTimeMillis(),
                ) ?: System.currentTimeMillis(),
            )
        }

        // Returns null for blank input or for any parse failure, including a missing
        // gameSessionId, because getString throws. Values are not clamped.
        fun fromJson(raw: String?): GameLiveState? {
            if (raw.isNullOrBlank()) return null

            return runCatching {
                val json = JSONObject(raw)
                GameLiveState(
                    gameSessionId = json.getString("gameSessionId"),
                    gameName = json.optString("gameName", "亲子探索"),
                    stage = json.optInt("stage", 0),
                    totalStages = json.optInt("totalStages", 1),
                    stageName = json.optString("stageName", ""),
                    state = json.optString("state", "in_progress"),
                    parentActionRequired = json.optBoolean("parentActionRequired", false),
                    updatedAtMillis = json.optLong("updatedAtMillis", System.currentTimeMillis()),
                )
            }.getOrNull()
        }
    }
}
