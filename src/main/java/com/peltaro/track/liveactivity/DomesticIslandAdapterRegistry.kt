/*
 * Picks one island adapter from the device manufacturer by substring match, tested in a fixed
 * order, and falls back to StandardIslandAdapter when no manufacturer branch matches.
 */
package com.peltaro.track.liveactivity

import android.os.Build

import java.util.Locale

object DomesticIslandAdapterRegistry {
    fun current(): DomesticIslandAdapter {
        // Lowercasing with Locale.ROOT keeps the match independent of the device language, so
        // "Xiaomi" and "XIAOMI" both hit the first branch.
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)
        // Branches are tried top to bottom and the first hit wins; nothing is cached, so each call
        // reads Build again, and the Huawei and Meizu branches build a new adapter instance every
        // time.
        return when {
            manufacturer.contains("xiaomi") || manufacturer.contains("redmi") -> {
                XiaomiIslandAdapter
            }
            manufacturer.contains("huawei") -> {
                PartnerManagedIslandAdapter(vendor = "huawei", vendorMode = "live_window")
            }
            manufacturer.contains("honor") -> HonorSuggestionsIslandAdapter
            manufacturer.contains("oppo") ||
                manufacturer.contains("oneplus") ||
                manufacturer.contains("realme") -> StandardIntentIslandAdapter.oppo
            manufacturer.contains("vivo") || manufacturer.contains("iqoo") -> StandardIntentIslandAdapter.vivo
            manufacturer.contains("meizu") -> {
                PartnerManagedIslandAdapter(vendor = "meizu", vendorMode = "live_notification")
            }
            else -> StandardIslandAdapter
        }
    }
}
