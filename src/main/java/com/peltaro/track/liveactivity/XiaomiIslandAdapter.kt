/*
 * Decides whether the vendor focus-notification island can be used and, if so, writes island data
 * into a notification's extras. capability builds an IslandCapability with a status string from
 * five inputs: a system setting, two manifest metadata entries, a content-provider permission
 * query and a hidden system property. enrich calls capability first and returns unless the island
 * is available. It then builds a nested JSON focus parameter from the GameLiveState, plus an icon
 * bundle keyed by the same name the JSON references. Failed lookups fall back to empty or false.
 */
package com.peltaro.track.liveactivity

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import com.peltaro.track.R
import org.json.JSONObject

internal object XiaomiIslandAdapter : DomesticIslandAdapter {
    /**
     * Both metadata entries are required: the business string must be non-blank and the approved
     * flag true.
     */
    private const val META_BUSINESS = "com.peltaro.track.XIAOMI_SUPER_ISLAND_BUSINESS"
    private const val META_APPROVED = "com.peltaro.track.XIAOMI_SUPER_ISLAND_APPROVED"
    private const val FOCUS_PARAM = "miui.focus.param"
    private const val FOCUS_PICS = "miui.focus.pics"
    /**
     * The JSON picInfo objects name this key, and enrich stores the icon under it in the pics
     * bundle, so the two must match.
     */
    private const val GAME_ICON_KEY = "miui.focus.pic_game"

    override fun capability(context: Context): IslandCapability {
        // A missing setting reads as 0, which is below the required 3 and reports not supported.
        val protocol = Settings.System.getInt(context.contentResolver, "notification_focus_protocol", 0)
        val approved = context.metadata().getBoolean(META_APPROVED, false)
        val business = context.metadata().getString(META_BUSINESS).orEmpty().trim()
        val focusPermission = hasFocusPermission(context)
        // The && short-circuits, so the reflection lookup is skipped when the protocol is below 3.
        val islandFeature = protocol >= 3 && supportsIslandSystemProperty()
        val available = approved && business.isNotEmpty() && focusPermission && islandFeature
        // The first failing check sets the status. For example, protocol 3 with the feature but no
        // approval reports scene approval required, even if the focus permission is also missing.
        val status = when {
            protocol < 3 || !islandFeature -> "xiaomi_super_island_not_supported"
            !approved || business.isEmpty() -> "xiaomi_scene_approval_required"
            !focusPermission -> "xiaomi_focus_permission_disabled"
            else -> "available"
        }
        return IslandCapability("xiaomi", if (available) "super_island" else "standard_notification", available, status, protocol)
    }

    override fun enrich(context: Context, notification: Notification, state: GameLiveState) {
        // This recomputes the capability, including the provider call and reflection, on every
        // enrichment.
        if (!capability(context).vendorIslandAvailable) return
        // The business value is read again because IslandCapability does not carry it.
        val business = context.metadata().getString(META_BUSINESS).orEmpty().trim()
        if (business.isEmpty()) return
        // For example, stage 2 of 5 gives "2/5", which is reused as the title, ticker and
        // aodTitle.
        val progress = "${state.safeStage}/${state.safeTotalStages}"
        val stageText = state.stageName.ifBlank { "探索任务进行中" }
        // A blank stage name falls back to fixed text, and the result is cut to its first 24
        // characters.
        val safeStageText = stageText.take(24)
        val icon = JSONObject().put("type", 1).put("pic", GAME_ICON_KEY)
        val expandedLeft = JSONObject()
            .put("type", 1)
            .put("picInfo", icon)
            .put(
                "miui.focus.paramtextInfo",
                JSONObject()
                    .put("frontTitle", "探索中")
                    .put("title", progress)
                    .put("content", safeStageText)
                    .put("useHighLight", true)
            )
        val paramIsland = JSONObject()
            .put("islandProperty", 1)
            .put("islandTimeout", 3600)
            .put("highlightColor", "#FF7A45")
            .put("bigIslandArea", JSONObject().put("imageTextInfoLeft", expandedLeft).put("picInfo", icon))
            .put("smallIslandArea", JSONObject().put("picInfo", icon))
        val focusParam = JSONObject().put("param_v2", JSONObject()
            .put("protocol", 1)
            .put("business", business)
            .put("enableFloat", false)
            .put("updatable", true)
            .put("filterWhenNoPermission", false)
            .put("ticker", "$progress $safeStageText")
            .put("aodTitle", "$progress $safeStageText")
            .put("param_island", paramIsland)
        )
        // The launcher icon is stored under GAME_ICON_KEY so the picInfo references resolve.
        val pics = Bundle().apply { putParcelable(GAME_ICON_KEY, Icon.createWithResource(context, R.mipmap.ic_launcher)) }
        notification.extras.putBundle(FOCUS_PICS, pics)
        // The whole parameter is written as one JSON string, replacing any value from an earlier
        // enrich call.
        notification.extras.putString(FOCUS_PARAM, focusParam.toString())
    }

    /**
     * Any exception or a null metaData yields Bundle.EMPTY, so the getters return their defaults.
     */
    private fun Context.metadata(): Bundle = runCatching {
        packageManager
            .getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            .metaData
    }.getOrNull() ?: Bundle.EMPTY

    // Asks the MIUI status bar provider whether this package may show focus notifications.
    private fun hasFocusPermission(context: Context): Boolean = runCatching {
        val uri = Uri.parse("content://miui.statusbar.notification.public")
        val extras = Bundle().apply { putString("package", context.packageName) }
        // A null result bundle, a missing key or any exception gives false.
        context.contentResolver
            .call(uri, "canShowFocus", null, extras)
            ?.getBoolean("canShowFocus", false)
            ?: false
    }.getOrDefault(false)

    // Reads the island feature flag through the hidden SystemProperties API.
    @SuppressLint("PrivateApi")
    private fun supportsIslandSystemProperty(): Boolean = runCatching {
        val systemProperties = Class.forName("android.os.SystemProperties")
        // Calls the static getBoolean with default false; a non-Boolean result or any reflection
        // failure gives false.
        systemProperties
            .getDeclaredMethod("getBoolean", String::class.java, Boolean::class.javaPrimitiveType)
            .invoke(null, "persist.sys.feature.island", false) as? Boolean == true
    }.getOrElse { false }
}
