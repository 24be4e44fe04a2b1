/*
 * Per-vendor hooks for the live notification: report capability, enrich the notification before it
 * is posted, and optionally react to state changes or the end, which both default to doing
 * nothing.
 */
package com.peltaro.track.liveactivity

import android.app.Notification
import android.content.Context

interface DomesticIslandAdapter {
    fun capability(context: Context): IslandCapability
    fun enrich(context: Context, notification: Notification, state: GameLiveState)
    fun onStateChanged(context: Context, state: GameLiveState) = Unit
    fun end(context: Context, state: GameLiveState) = Unit
}
