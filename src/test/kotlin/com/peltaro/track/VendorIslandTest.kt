/*
 * Checks each maker's island adapter through getStatus and through what the adapter sends: the
 * notification's focus extras, the feedback events the suggestion client records, or the records
 * the intent provider keeps. Each test prepares the phone with Phones, starts a live activity at
 * stage 2 of 5, and reads the status reply, often comparing its first values in order. Several
 * tests take away one condition at a time to show which reason each missing condition reports and
 * which one wins.
 */
package com.peltaro.track

import android.graphics.drawable.Icon
import android.os.Bundle
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class VendorIslandTest {
    private val dart = DartSide()
    private val app get() = dart.activity.application

    private fun start(state: String = "in_progress") {
        // Stage 2 of 5 with a stage name gives the ticker 2/5 followed by that name, and a
        // progress of 40.
        val game = mapOf("gameSessionId" to "g1", "gameName" to "寻宝", "stage" to 2, "totalStages" to 5, "stageName" to "寻找红叶")
        dart.call("live_activity", "start", game + ("state" to state))
        dart.runStartedService()
    }

    /**
     * values.take relies on the reply keeping its keys in the order vendor, mode,
     * vendorIslandAvailable, reason, protocolVersion.
     */
    private fun status() = dart.call("live_activity", "getStatus").value as Map<*, *>

    private fun extras(): Bundle = dart.liveNotification()!!.extras

    @Test
    fun xiaomiShowsTheSuperIsland() {
        Phones.xiaomi(app)
        start()
        val param = JSONObject(extras().getString("miui.focus.param")!!).getJSONObject("param_v2")
        assertEquals("peltaro_game", param.getString("business"))
        assertEquals("2/5 寻找红叶", param.getString("ticker"))
        assertNotNull(extras().getBundle("miui.focus.pics")!!.getParcelable("miui.focus.pic_game", Icon::class.java))
        // The protocol version 3 here is the value Phones.xiaomi wrote to the setting.
        assertEquals(listOf("xiaomi", "super_island", true, "available", 3), status().values.take(5))
    }

    @Test
    fun xiaomiWithAConditionMissingKeepsTheStandardNotification() {
        val focus = Phones.xiaomi(app)
        // Conditions are removed cumulatively, so each expected reason shows which check comes
        // first: the island property, then the business approval, then the allowed-packages
        // permission.
        val steps = listOf<Pair<() -> Unit, String>>(
            { focus.focusAllowedPackages.clear() } to "xiaomi_focus_permission_disabled",
            { Phones.metaData(app, "com.peltaro.track.XIAOMI_SUPER_ISLAND_BUSINESS" to " ") } to "xiaomi_scene_approval_required",
            { ShadowSystemProperties.override("persist.sys.feature.island", "false") } to "xiaomi_super_island_not_supported",
        )
        for ((takeAway, reason) in steps) {
            takeAway()
            start()
            assertNull(extras().getString("miui.focus.param"))
            assertEquals(listOf("xiaomi", "standard_notification", false, reason), status().values.take(4))
        }
        // With the property restored but the protocol set to 2, the reason is still not supported.
        ShadowSystemProperties.override("persist.sys.feature.island", "true")
        Settings.System.putInt(app.contentResolver, "notification_focus_protocol", 2)
        assertEquals("xiaomi_super_island_not_supported", status()["reason"])
    }

    @Test
    fun honorSendsEachStateAndTheEnd() {
        val events = Phones.honor(app).feedbackClient.events
        start()
        start(state = "completed")
        dart.call("live_activity", "start", mapOf("gameSessionId" to "g2"))
        dart.runStartedService()
        dart.call("live_activity", "end", mapOf("gameSessionId" to "g2"))
        // Status 00 is sent for a running state and 11 for completion and for end, one event per
        // call.
        assertEquals(listOf("00", "11", "00", "11"), events.map { it.eventStatus })
        assertEquals("game_progress", events.first().intentType)
        val status = status()
        assertEquals(listOf("honor", "magic_capsule", true, "available"), status.values.take(4))
        assertEquals(0, status["lastDispatchCode"])
    }

    @Test
    fun honorReportsWhyItCannotSend() {
        val suggestion = Phones.honor(app)
        // Without the feature the island cannot send. Removing the approval afterwards drops to
        // the standard notification, and neither start produced an event.
        suggestion.features.clear()
        start()
        assertEquals("honor_event_feedback_not_supported", status()["reason"])
        Phones.metaData(app, "com.peltaro.track.HONOR_LIVE_APPROVED" to false)
        start()
        assertEquals(listOf("honor", "standard_notification", false, "honor_permission_or_config_required"), status().values.take(4))
        assertTrue(suggestion.feedbackClient.events.isEmpty())
    }

    @Test
    fun oppoAndVivoShareTheRecordAndDeleteItAtTheEnd() {
        // Both makers share one flow, with the prefix choosing which meta-data keys apply. Both
        // rounds use the same app, so the second round's Phones call replaces the first round's
        // setup.
        for ((maker, prefix, mode) in listOf(Triple("OPPO", "OPPO", "fluid_cloud"), Triple("vivo", "VIVO", "atomic_island"))) {
            val provider = Phones.intentIsland(app, maker, prefix)
            start()
            // There is one record per session: completing deletes it, the next start adds it back
            // under the same identifier, and end deletes it again.
            val (identifier, record) = provider.records.entries.single()
            val entity = record.getJSONObject("intentEntity")
            // The progress 40 is 2 * 100 / 5, and shortContent is the stage over the total.
            assertEquals(listOf(Phones.INTENT_NAME, 40, "2/5"), listOf(record.getString("intentName"), entity.getInt("progress"), entity.getString("shortContent")))
            start(state = "completed")
            assertTrue(provider.records.isEmpty())
            start()
            assertEquals(setOf(identifier), provider.records.keys)
            dart.call("live_activity", "end", mapOf("gameSessionId" to "g1"))
            assertTrue(provider.records.isEmpty())
            val status = status()
            // Protocol version 1, and a dispatch code of 0 from the last send.
            assertEquals(listOf(maker.lowercase(), mode, true, "available", 1, 0), status.values.take(5) + status["lastDispatchCode"])
        }
    }

    @Test
    fun aFailingDispatchIsReportedWhileTheIslandStaysAvailable() {
        // Another brand under the OPPO prefix still maps to the oppo vendor key. Clearing the
        // registered intents makes the dispatch fail while the island stays available.
        Phones.intentIsland(app, "realme", "OPPO").registeredIntents.clear()
        start()
        val status = status()
        assertEquals(listOf("oppo", "fluid_cloud", true, "standard_intent_dispatch_failed"), status.values.take(4))
        assertEquals(1001, status["lastDispatchCode"])
        assertEquals("intent not registered", status["lastDispatchMessage"])
    }

    @Test
    fun intentIslandReasonsComeInOrder() {
        Phones.intentIsland(app, "vivo", "VIVO")
        // With the support setting off, the reason is not supported. Once the entity name is also
        // blank, the config reason wins and the mode falls back to the standard notification.
        Settings.Global.putInt(app.contentResolver, "support_intelligent_intent", 0)
        assertEquals("standard_intent_not_supported", status()["reason"])
        Phones.metaData(app, "com.peltaro.track.VIVO_INTENT_ENTITY_NAME" to "")
        assertEquals(listOf("vivo", "standard_notification", false, "vivo_intent_approval_or_config_required"), status().values.take(4))
    }

    @Test
    fun theRegistryChoosesTheAdapterByMaker() {
        val expected = mapOf(
            "Redmi" to ("xiaomi" to "xiaomi_super_island_not_supported"),
            "HONOR" to ("honor" to "honor_permission_or_config_required"),
            "OnePlus" to ("oppo" to "oppo_intent_approval_or_config_required"),
            "iQOO" to ("vivo" to "vivo_intent_approval_or_config_required"),
            "HUAWEI" to ("huawei" to "vendor_partner_permission_or_sdk_required"),
            "Meizu" to ("meizu" to "vendor_partner_permission_or_sdk_required"),
            "samsung" to ("samsung" to "standard_android_notification"),
        )
        // No phone was prepared, so every brand reaches its vendor key but reports the island as
        // unavailable, with that vendor's reason.
        for ((maker, vendorAndReason) in expected) {
            ShadowBuild.setManufacturer(maker)
            val status = status()
            assertEquals(maker, vendorAndReason, status["vendor"] to status["reason"])
            assertFalse(status["vendorIslandAvailable"] as Boolean)
        }
        // The two partner vendors differ only in the mode they name.
        ShadowBuild.setManufacturer("HUAWEI")
        assertEquals("live_window", status()["mode"])
        ShadowBuild.setManufacturer("Meizu")
        assertEquals("live_notification", status()["mode"])
    }
}
