/*
 * Checks the live_activity channel together with the foreground service it starts. Each start or
 * update call is followed by running the started service, after which the posted notification's
 * title, text and progress percent are compared. currentState reads what the service stored for
 * the app, which is also what lets a sticky restart rebuild the notification. The tests cover
 * rejected arguments, ending one or all sessions, the clamping of stage numbers and the default
 * status reply.
 */
package com.peltaro.track

import android.app.Notification
import android.content.Intent
import com.peltaro.track.liveactivity.GameLiveForegroundService
import com.peltaro.track.liveactivity.GameLiveForegroundService.Companion.currentState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveActivityTest {
    private val dart = DartSide()
    private val app get() = dart.activity.application

    /**
     * Later pairs in arguments replace the defaults, because map plus map keeps the right side's
     * value for a shared key. The service is run straight after, since start alone only queues it.
     */
    private fun start(vararg arguments: Pair<String, Any?>) =
        dart.call("live_activity", "start", mapOf("gameSessionId" to "g1", "gameName" to "寻宝") + arguments)
            .also { dart.runStartedService() }

    private fun shown(): Triple<String?, String?, Int> {
        val extras = dart.liveNotification()!!.extras
        return Triple(
            extras.getString(Notification.EXTRA_TITLE),
            extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
            extras.getInt(Notification.EXTRA_PROGRESS) * 100 / extras.getInt(Notification.EXTRA_PROGRESS_MAX),
        )
    }

    @Test
    fun startAndUpdateShowTheProgressAndTheTapReachesDart() {
        assertEquals("g1", start("stage" to 2, "totalStages" to 5).value)
        assertEquals(Triple("寻宝 · 探索中", "第 2 / 5 关", 40), shown())
        assertEquals("peltaro_game_live", dart.liveNotification()!!.channelId)
        assertEquals(2, currentState(app)!!.stage)

        start("stage" to 3, "totalStages" to 5, "state" to "waiting_photo", "parentActionRequired" to true)
        assertEquals(Triple("寻宝 · 待上传照片", "第 3 / 5 关 · 需要家长协助", 60), shown())
        start("stage" to 5, "totalStages" to 5, "stageName" to "终点", "state" to "completed")
        assertEquals(Triple("寻宝 · 探索完成", "终点", 100), shown())

        // With the handler ready, the tap is sent to Dart at once instead of being kept for
        // consumePendingNotification.
        dart.call("push", "notificationHandlerReady")
        val tap = shadowOf(dart.liveNotification()!!.contentIntent).savedIntent
        dart.controller.newIntent(tap)
        val (channel, sent) = dart.messenger.sentToDart.single()
        assertEquals("peltaro_track/push" to "notificationOpened", channel to sent.method)
        assertEquals(mapOf("gameSessionId" to "g1"), sent.arguments)
    }

    @Test
    fun aMissingOrBlankSessionIdIsRejected() {
        for (arguments in listOf(mapOf("gameName" to "寻宝"), mapOf("gameSessionId" to "  "))) {
            assertEquals("INVALID_LIVE_ACTIVITY_ARGUMENTS", dart.call("live_activity", "update", arguments).errorCode)
        }
        assertEquals("INVALID_LIVE_ACTIVITY_ARGUMENTS", dart.call("live_activity", "end").errorCode)
        // No rejected call asked Android to start the service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun endAndEndAllClearStopAndCancel() {
        // A null entry selects endAll, which takes no arguments; each round starts a fresh session
        // first.
        for (ending in listOf(mapOf("gameSessionId" to "g1"), null)) {
            start()
            dart.call("live_activity", if (ending == null) "endAll" else "end", ending)
            assertNull(currentState(app))
            // A non-null stopped-service record shows that the app asked Android to stop the
            // service.
            assertNotNull(shadowOf(app).nextStoppedService)
            assertNull(dart.liveNotification())
            assertEquals(false, (dart.call("live_activity", "getStatus").value as Map<*, *>)["serviceRunning"])
        }
    }

    @Test
    fun endForAnotherSessionChangesNothing() {
        start()
        dart.call("live_activity", "end", mapOf("gameSessionId" to "other"))
        assertEquals("g1", currentState(app)!!.gameSessionId)
        assertNotNull(dart.liveNotification())
        assertEquals(true, (dart.call("live_activity", "getStatus").value as Map<*, *>)["serviceRunning"])
    }

    @Test
    fun theServiceEndsOnItsOwnActionAndRestartsFromTheStoredState() {
        start("stage" to 1, "totalStages" to 4)
        // The restart drops the old notifications, so the 1 of 4 display at 25 percent is rebuilt
        // from the stored state.
        dart.runStartedService(intent = null, restart = true)
        assertEquals(Triple("寻宝 · 探索中", "第 1 / 4 关", 25), shown())

        // The service's own END_ALL action, delivered as an intent, clears the stored state, so
        // the next sticky restart has nothing to show.
        dart.runStartedService(Intent(app, GameLiveForegroundService::class.java).setAction("com.peltaro.track.liveactivity.END_ALL"))
        assertNull(currentState(app))
        assertNull(dart.liveNotification())
        dart.runStartedService(intent = null, restart = true)
        assertNull(dart.liveNotification())
        assertFalse(GameLiveForegroundService.isActive(app))
    }

    @Test
    fun stagesAreClampedAndDefaultedAsShown() {
        // Stage 9 of 3 is clamped to 3/3. A total of 0 becomes 1, with the stage clamped to 1.
        // String numbers and a blank name are expected to give 1/1 at 0 percent and the default
        // game name.
        start("stage" to 9, "totalStages" to 3)
        assertEquals(Triple("寻宝 · 探索中", "第 3 / 3 关", 100), shown())
        start("stage" to 2, "totalStages" to 0)
        assertEquals(Triple("寻宝 · 探索中", "第 1 / 1 关", 100), shown())
        start("stage" to "2", "totalStages" to "5", "gameName" to " ")
        assertEquals(Triple("亲子探索 · 探索中", "第 1 / 1 关", 0), shown())
    }

    @Test
    fun getStatusOnTheDefaultMakerAnswersTheStandardCapability() {
        // On a maker without an island, the reply reports the standard notification and protocol
        // 0, with no running service because none was started.
        val expected = mapOf(
            "vendor" to android.os.Build.MANUFACTURER,
            "mode" to "standard_notification",
            "vendorIslandAvailable" to false,
            "reason" to "standard_android_notification",
            "protocolVersion" to 0,
            "notificationPermissionGranted" to true,
            "serviceRunning" to false,
        )
        assertEquals(expected, dart.call("live_activity", "getStatus").value)
    }
}
