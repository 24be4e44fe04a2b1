package com.peltaro.track.liveactivity

import android.app.Notification
import android.content.Context

/// Adapter for vendors whose island needs partner permission or an SDK;
/// it always reports the vendor island as unavailable.
internal class PartnerManagedIslandAdapter(
    private val vendor: String,
    private val vendorMode: String,
) : DomesticIslandAdapter {
  /**
   * Always unavailable whatever the context; protocol version and dispatch fields keep their
   * defaults.
   */
  override fun capability(
      context: Context,
  ): IslandCapability = IslandCapability(
        vendor = vendor,
        mode = vendorMode,
        vendorIslandAvailable = false,
        reason = "vendor_partner_permission_or_sdk_required",
    )

  override fun enrich(
      context: Context,
      notification: Notification,
      state: GameLiveState,
  ) = Unit
}
