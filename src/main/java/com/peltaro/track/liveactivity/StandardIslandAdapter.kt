/*
 * Reports a capability whose vendorIslandAvailable is always false, and its enrich leaves the
 * notification as it is.
 */
package com.peltaro.track.liveactivity

import android.app.Notification
import android.content.Context
import android.os.Build

/** Fallback adapter that keeps the standard notification. */
internal object StandardIslandAdapter : DomesticIslandAdapter {
    override fun capability(context: Context): IslandCapability = IslandCapability(
        vendor = Build.MANUFACTURER.ifBlank { "android" },
        mode = "standard_notification",
        vendorIslandAvailable = false,
        reason = "standard_android_notification",
    )

    override fun enrich(context: Context, notification: Notification, state: GameLiveState) = Unit
}
