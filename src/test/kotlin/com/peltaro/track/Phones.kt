/*
 * Prepares the device for each maker's island adapter before the app is asked for its status. It
 * sets Build.MANUFACTURER, writes the system setting or property each adapter checks, and adds
 * approval entries to this app's own meta-data. It also registers the provider or client object
 * that receives what the app sends. Each function returns that object, so a test can inspect or
 * change what it accepts, such as its allowed packages or registered intents.
 */
package com.peltaro.track

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.os.Bundle
import android.provider.Settings
import com.hihonor.android.magicx.intelligence.suggestion.Suggestion
import com.hihonor.android.magicx.intelligence.suggestion.common.enumrate.FeatureEnum
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties
import vendor.intent.IntelligentIntentProvider
import vendor.xiaomi.FocusNotificationProvider

/**
 * A maker's phone put together as its owner would have it, with the island ready for this app:
 * the maker, the settings and system property the adapters read, the system services' stand-ins
 * registered, and the app's approval meta-data, which the maker grants and no build ships.
 */
object Phones {
    const val INTENT_NAME = "PeltaRoGameProgress"

    fun metaData(context: Context, vararg entries: Pair<String, Any>) {
        // The package manager's mutable package info is changed in place, so the running app sees
        // the new entries; existing meta-data is kept, and matching keys are replaced.
        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!
        info.metaData = (info.metaData ?: Bundle()).apply {
            // Booleans are stored as booleans and any other value as its string form.
            entries.forEach { (key, value) -> if (value is Boolean) putBoolean(key, value) else putString(key, "$value") }
        }
    }

    fun xiaomi(context: Context): FocusNotificationProvider {
        ShadowBuild.setManufacturer("Xiaomi")
        // Protocol 3 is the value the status reply later reports as protocolVersion;
        // VendorIslandTest shows that 2 counts as unsupported.
        Settings.System.putInt(context.contentResolver, "notification_focus_protocol", 3)
        ShadowSystemProperties.override("persist.sys.feature.island", "true")
        metaData(
            context,
            "com.peltaro.track.XIAOMI_SUPER_ISLAND_APPROVED" to true,
            "com.peltaro.track.XIAOMI_SUPER_ISLAND_BUSINESS" to "peltaro_game",
        )
        // The app's own package is added to the provider's allowed list; clearing that list
        // reports focus permission as disabled.
        return Robolectric.setupContentProvider(FocusNotificationProvider::class.java, "miui.statusbar.notification.public")
            .apply { focusAllowedPackages += context.packageName }
    }

    fun honor(context: Context): Suggestion {
        ShadowBuild.setManufacturer("HONOR")
        metaData(
            context,
            "com.peltaro.track.HONOR_LIVE_APPROVED" to true,
            "com.hihonor.mcs.client.appid" to "104439",
            "com.peltaro.track.HONOR_LIVE_INTENT_TYPE" to "game_progress",
        )
        // Adding the feedback-event feature is what lets event feedback count as supported.
        return Suggestion.getInstance(context).apply { features += FeatureEnum.FEEDBACK_EVENT.value }
    }

    /** An Oppo or vivo phone; configPrefix is the adapter's, OPPO or VIVO. */
    fun intentIsland(context: Context, manufacturer: String, configPrefix: String): IntelligentIntentProvider {
        ShadowBuild.setManufacturer(manufacturer)
        Settings.Global.putInt(context.contentResolver, "support_intelligent_intent", 1)
        metaData(
            context,
            "com.peltaro.track.${configPrefix}_INTENT_APPROVED" to true,
            "com.peltaro.track.${configPrefix}_INTENT_NAME" to INTENT_NAME,
            "com.peltaro.track.${configPrefix}_INTENT_ENTITY_NAME" to "GameSession",
        )
        val provider = ProviderInfo().apply {
            authority = "IntelligentIntent"
            packageName = "vendor.intent"
            name = IntelligentIntentProvider::class.java.name
        }
        // The provider's package is installed, and then the provider is registered under its
        // authority and created with that info.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = provider.packageName })
        shadowOf(context.packageManager).addOrUpdateProvider(provider)
        // Registering INTENT_NAME lets dispatches succeed; clearing it makes them fail with a
        // not-registered error.
        return Robolectric.buildContentProvider(IntelligentIntentProvider::class.java).create(provider).get()
            .apply { registeredIntents += INTENT_NAME }
    }
}
