/*
 * Reads the app's own manifest meta-data, using an empty Bundle when the lookup fails, and coerces
 * values to Boolean or trimmed String.
 */
package com.peltaro.track.liveactivity

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

object LiveActivityVendorConfig {
  fun metadata(context: Context): Bundle =
    runCatching {
      context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData
    }.getOrNull() ?: Bundle.EMPTY

  /**
   * Non-Boolean values count as true only when their text equals "true" in any case; a missing key
   * is false.
   */
  fun boolean(context: Context, key: String): Boolean = when (val value = metadata(context)[key]) {
    is Boolean -> value
    null -> false
    else -> value.toString().equals("true", ignoreCase = true)
  }

  fun string(context: Context, key: String): String = metadata(context)[key]?.toString()?.trim().orEmpty()
}
