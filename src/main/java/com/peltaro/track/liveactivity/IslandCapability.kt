/*
 * Holds one adapter's capability report and flattens it into a string-keyed map, adding
 * notification-permission and service-running flags supplied by the caller.
 */
package com.peltaro.track.liveactivity

data class IslandCapability(
    val vendor: String,
    val mode: String,
    val vendorIslandAvailable: Boolean,
    val reason: String,
    val protocolVersion: Int = 0,
    val lastDispatchCode: Int? = null,
    val lastDispatchMessage: String = "",
) {
  fun toMap(
      notificationPermissionGranted: Boolean,
      serviceRunning: Boolean,
  ): Map<String, Any> = buildMap {
    put("vendor", vendor)
    put("mode", mode)
    put("vendorIslandAvailable", vendorIslandAvailable)
    put("reason", reason)
    put("protocolVersion", protocolVersion)
    put("notificationPermissionGranted", notificationPermissionGranted)
    put("serviceRunning", serviceRunning)

    // Optional keys are omitted rather than written as null or blank: the code only when non-null,
    // the message only when non-empty.
    if (lastDispatchCode != null) {
      put("lastDispatchCode", lastDispatchCode)
    }

    if (lastDispatchMessage.isNotEmpty()) {
      put("lastDispatchMessage", lastDispatchMessage)
    }
  }
}
