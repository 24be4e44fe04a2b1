/*
 * Decides whether a vendor intent provider can be used, and drives it. capability combines config
 * values read through LiveActivityVendorConfig, a global support setting, a resolvable content
 * provider and the last stored dispatch result. onStateChanged and end check their own
 * preconditions, build a Bundle and send it through callProvider. Each outcome is stored in shared
 * preferences under keys that start with the vendor, and the next capability call reads it back.
 * Session ids are hashed into stable identifiers, so the share and delete calls for one session
 * address the same entry.
 */
package com.peltaro.track.liveactivity

import android.app.Notification
import android.content.ContentProviderClient
import android.content.Context
import android.os.Bundle
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale

/**
 * With the private constructor, only the two companion instances exist. vendor prefixes the stored
 * result keys and the hash input, displayMode is reported when the path is available, and
 * configPrefix builds the config keys.
 */
internal class StandardIntentIslandAdapter private constructor(
    private val vendor: String,
    private val displayMode: String,
    private val configPrefix: String,
) : DomesticIslandAdapter {
    /**
     * The reason is chosen in priority order: missing approval or names first, then no support or
     * no provider, then a stored nonzero code, and otherwise available. For example, a configured
     * adapter with support 2, a resolvable provider and stored code 5 gets the reason
     * dispatch_failed, while vendorIslandAvailable stays true and mode stays displayMode.
     */
    override fun capability(context: Context): IslandCapability {
        val approved = LiveActivityVendorConfig.boolean(context, metaKey("APPROVED"))
        val appName = LiveActivityVendorConfig.string(context, metaKey("NAME"))
        val entityName = LiveActivityVendorConfig.string(context, metaKey("ENTITY_NAME"))
        // Any failure reading the setting counts as 0, which means unsupported.
        val support = runCatching {
            Settings.Global.getInt(context.contentResolver, SUPPORT_SETTING, 0)
        }.getOrDefault(0)
        val authority = providerAuthority(context)
        // An exception while resolving the provider counts as not installed.
        val providerInstalled = authority.isNotEmpty() && runCatching {
            context.packageManager.resolveContentProvider(authority, 0) != null
        }.getOrDefault(false)
        val configured = approved && appName.isNotEmpty() && entityName.isNotEmpty()
        val vendorAvailable = configured && support > 0 && providerInstalled
        val lastStatus = readLastResult(context)
        val status = when {
            !configured -> "${vendor}_intent_approval_or_config_required"
            support <= 0 || !providerInstalled -> "standard_intent_not_supported"
            // A null code means nothing has been stored yet, and it does not block availability.
            lastStatus.first != null && lastStatus.first != 0 -> "standard_intent_dispatch_failed"
            else -> "available"
        }
        return IslandCapability(
            vendor = vendor,
            mode = if (vendorAvailable) displayMode else "standard_notification",
            vendorIslandAvailable = vendorAvailable,
            reason = status,
            protocolVersion = support,
            lastDispatchCode = lastStatus.first,
            lastDispatchMessage = lastStatus.second,
        )
    }

    override fun onStateChanged(context: Context, state: GameLiveState) {
        // Each update re-reads the settings, resolves the provider and reads preferences through
        // capability. A stored failure does not stop a retry, because only vendorIslandAvailable
        // is checked.
        if (!capability(context).vendorIslandAvailable) return
        // Terminal states are matched case-insensitively with Locale.ROOT, and they delete the
        // entry instead of sharing it.
        if (state.state.lowercase(Locale.ROOT) in setOf("completed", "abandoned", "cancelled", "canceled")) {
            end(context, state)
            return
        }
        val params = Bundle().apply {
            putString("intentData", buildIntentData(context, state).toString())
        }
        // The result is stored even when it is a failure, so the next capability call reports it.
        persistLastResult(context, callProvider(context, METHOD_SHARE, params))
    }

    /**
     * Only approval and the name are checked here, not support or the provider. If the provider is
     * missing, callProvider returns -1, and that code is persisted.
     */
    override fun end(context: Context, state: GameLiveState) {
        if (!LiveActivityVendorConfig.boolean(context, metaKey("APPROVED"))) return
        val appName = LiveActivityVendorConfig.string(context, metaKey("NAME"))
        if (appName.isEmpty()) return
        val params = Bundle().apply {
            putString("intentName", appName)
            // The same hash as the share call is used, so the delete targets the entry shared for
            // this session.
            putStringArrayList("identifiers", arrayListOf(identifierFor(state.gameSessionId)))
        }
        persistLastResult(context, callProvider(context, METHOD_DELETE, params))
    }

    override fun enrich(context: Context, notification: Notification, state: GameLiveState) = Unit

    /**
     * For safeStage 3 and safeTotalStages 5, stageLabel is "3/5". The action window runs from
     * state.updatedAtMillis to one hour after now. A SERVICE_IDS value of " a, ,b" becomes
     * ["a","b"]. The short fields are cut to 8 or 16 characters with take, which also accepts
     * shorter strings unchanged.
     */
    private fun buildIntentData(context: Context, state: GameLiveState): JSONObject {
        val now = System.currentTimeMillis()
        val appName = LiveActivityVendorConfig.string(context, metaKey("NAME"))
        val entityName = LiveActivityVendorConfig.string(context, metaKey("ENTITY_NAME"))
        val serviceIds = LiveActivityVendorConfig.string(context, metaKey("SERVICE_IDS"))
            .split(',')
            .map(String::trim)
            .filter(String::isNotEmpty)
        val stageLabel = "${state.safeStage}/${state.safeTotalStages}"
        val stageName = state.stageName.ifBlank { "探索任务进行中" }
        return JSONObject()
            .put("intentName", appName)
            .put("identifier", identifierFor(state.gameSessionId))
            .put("timestamp", now)
            .put("serviceId", JSONArray(serviceIds))
            .put("intentAction", JSONObject()
                .put("actionType", "fact")
                .put("actionTime", JSONObject()
                    .put("startTime", state.updatedAtMillis)
                    .put("endTime", now + INTENT_VALIDITY_MILLIS)))
            .put("intentEntity", JSONObject()
                .put("entityName", entityName)
                .put("entityId", state.gameSessionId)
                .put("isPublic", false)
                .put("title", "${state.gameName} · $stageName")
                .put("shortTitle", stageName.take(8))
                .put("content", "探索进度 $stageLabel")
                .put("shortContent", stageLabel)
                .put("brandName", "帕奇Go")
                .put("capsule", "$stageLabel ${stageName.take(8)}")
                .put("shortCapsule", stageLabel)
                .put("capsuleContent", stageName.take(16))
                .put("progress", state.progressPercent)
                .put("progressCount", state.safeStage))
    }

    /**
     * Returns code -1 with a message when the authority is missing, the client is unavailable or
     * any exception is thrown. The client is released in finally whether the call returns or
     * throws.
     */
    private fun callProvider(context: Context, method: String, params: Bundle): DispatchResult {
        val authority = providerAuthority(context)
        if (authority.isEmpty()) return DispatchResult(-1, "provider authority unavailable")
        var client: ContentProviderClient? = null
        return try {
            client = context.contentResolver.acquireContentProviderClient(authority)
            if (client == null) {
                DispatchResult(-1, "provider unavailable")
            } else {
                parseResponse(client.call(method, null, params))
            }
        } catch (error: Exception) {
            DispatchResult(-1, error.message.orEmpty())
        } finally {
            client?.release()
        }
    }

    /**
     * A nonblank "result" string takes precedence and is parsed as JSON for code and message, and
     * unparsable JSON gives -1 with the parser's message. Otherwise the top-level "code" and
     * "message" are read, with the code defaulting to -1.
     */
    private fun parseResponse(response: Bundle?): DispatchResult {
        if (response == null) return DispatchResult(-1, "empty response")
        response.getString("result")?.takeIf(String::isNotBlank)?.let { result ->
            return runCatching {
                val json = JSONObject(result)
                DispatchResult(json.optInt("code", -1), json.optString("message", ""))
            }.getOrElse { DispatchResult(-1, it.message.orEmpty()) }
        }
        return DispatchResult(response.getInt("code", -1), response.getString("message").orEmpty())
    }

    /**
     * Uses the trimmed global setting, or DEFAULT_AUTHORITY when the setting can't be read, is
     * null or is empty after trimming.
     */
    private fun providerAuthority(context: Context): String {
        return runCatching {
            Settings.Global.getString(context.contentResolver, AUTHORITY_SETTING)
        }.getOrNull()?.trim()
            .orEmpty()
            .ifEmpty { DEFAULT_AUTHORITY }
    }

    /**
     * Hashes the vendor prefix plus the session id with SHA-256 and keeps the first 16 bytes as 32
     * lowercase hex characters. The same session always gives the same id for one vendor, and the
     * two vendors get different ids.
     */
    private fun identifierFor(gameSessionId: String): String {
        return MessageDigest.getInstance("SHA-256")
            .digest((contextIdentifierPrefix() + gameSessionId).toByteArray())
            .take(16)
            .joinToString("") { "%02x".format(it) }
    }

    private fun contextIdentifierPrefix(): String = "peltaro-$vendor-"

    /**
     * For example, prefix "VIVO" with suffix "NAME" gives "com.peltaro.track.VIVO_INTENT_NAME".
     */
    private fun metaKey(suffix: String): String = "com.peltaro.track.${configPrefix}_INTENT_$suffix"

    /**
     * Keys prefixed with the vendor keep each instance's result separate in one preferences file.
     * apply writes asynchronously.
     */
    private fun persistLastResult(context: Context, result: DispatchResult) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putInt("${vendor}_code", result.code)
            .putString("${vendor}_message", result.message)
            .apply()
    }

    /**
     * The code is null when none is stored, so capability can tell "never dispatched" apart from a
     * failure. The message defaults to an empty string.
     */
    private fun readLastResult(context: Context): Pair<Int?, String> {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val key = "${vendor}_code"
        val code = if (preferences.contains(key)) preferences.getInt(key, -1) else null
        val message = preferences.getString("${vendor}_message", "").orEmpty()
        return code to message
    }

    private data class DispatchResult(val code: Int, val message: String)

    companion object {
        private const val PREFERENCES = "peltaro_vendor_live_activity"
        private const val SUPPORT_SETTING = "support_intelligent_intent"
        private const val AUTHORITY_SETTING = "intelligent_intent_authorities"
        private const val DEFAULT_AUTHORITY = "IntelligentIntent"
        private const val METHOD_SHARE = "shareIntent"
        private const val METHOD_DELETE = "deleteIntent"
        /**
         * One hour: 60 × 60 × 1000 = 3,600,000 ms.
         */
        private const val INTENT_VALIDITY_MILLIS = 60 * 60 * 1000L

        val vivo = StandardIntentIslandAdapter("vivo", "atomic_island", "VIVO")
        val oppo = StandardIntentIslandAdapter("oppo", "fluid_cloud", "OPPO")
    }
}
