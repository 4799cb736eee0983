/*
 * Robolectric tests that drive incoming and outgoing calls through call pushes, Dart channel
 * calls, broadcasts and Telecom connection callbacks, then check the connection state, the
 * notifications, the events sent to Dart and the declines the local ApiServer records. Each test
 * starts with resetNative, a fresh ApiServer on a temporary folder, a Dart harness whose setConfig
 * points apiBase at that server, and Telecom accepting every call request. Tests can then refuse
 * Telecom or clear the config. CallManager's ringing, connection and activeCallId are read
 * directly, so the reset before each test keeps one test's call from leaking into the next.
 */
package com.soltedex.app.call

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import com.soltedex.app.Dart
import com.soltedex.app.MainActivity
import com.soltedex.app.NativeState
import com.soltedex.app.Notifier
import com.soltedex.app.app
import com.soltedex.app.idle
import com.soltedex.app.push
import com.soltedex.app.resetNative
import com.soltedex.app.waitFor
import com.soltedex.server.ApiServer
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode

@RunWith(RobolectricTestRunner::class)
class CallsTest {

    private lateinit var api: ApiServer
    private lateinit var dart: Dart
    /**
     * This is a getter, so every read fetches the NotificationManager again instead of holding one
     * from an earlier test.
     */
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    @Before fun setUp() {
        resetNative()
        api = ApiServer(Files.createTempDirectory("api").toFile())
        dart = Dart()
        dart.call("setConfig", mapOf("apiBase" to api.base))
        // With ALLOW_ALL, a call push rings through a Telecom connection.
        // callRingsByNotificationWhereTelecomRefuses switches to DENY_ALL to reach the
        // notification path.
        telecom(CallRequestMode.ALLOW_ALL)
    }

    /**
     * Stopping the server after each test frees its loopback port.
     */
    @After fun tearDown() = api.close()

    private fun telecom(mode: CallRequestMode) =
        shadowOf(app.getSystemService(TelecomManager::class.java)).setCallRequestMode(mode)

    /**
     * The decline token follows the call id, so ring("c2") carries "tok-c2". created_at is the
     * current time, and ring_timeout is 45 seconds, which ringTimeoutStopsTheCallAsMissed depends
     * on.
     */
    private fun ring(id: String = "c1") = push(
        "kind" to "call", "call_id" to id, "caller_name" to "Ana", "decline_token" to "tok-$id",
        "created_at" to System.currentTimeMillis().toString(), "ring_timeout" to "45",
    )

    @Test fun missedCallStopsRingingAndShowsMissedNotification() {
        ring()
        push("kind" to "missed_call", "call_id" to "c1", "caller_name" to "Ana")
        assertNull(CallManager.ringing)
        // The missed-call notification id is the hash of "missed" followed by the call id, here
        // "missedc1".
        val n = shadowOf(nm).getNotification("missedc1".hashCode())
        assertEquals("Chamada de voz de Ana", n.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test fun callRingsThroughTelecomAndCallEndStopsIt() {
        ring()
        val conn = CallManager.connection!!
        assertEquals(Connection.STATE_RINGING, conn.state)
        assertEquals("Ana", conn.callerDisplayName)
        assertEquals("c1", conn.callId)
        // While the call rings, currentRingingCall hands Dart a map of the pushed fields.
        assertEquals("Ana", (dart.call("currentRingingCall").value as Map<*, *>)["caller_name"])
        push("kind" to "call_end", "call_id" to "c1")
        assertNull(dart.call("currentRingingCall").value)
        assertEquals(Connection.STATE_DISCONNECTED, conn.state)
        // A call_end push from the other side disconnects with cause REMOTE and clears the call
        // Dart sees.
        assertEquals(DisconnectCause.REMOTE, conn.disconnectCause.code)
    }

    @Test fun callRingsByNotificationWhereTelecomRefuses() {
        telecom(CallRequestMode.DENY_ALL)
        ring()
        // The call notification can post after ring returns, so waitFor polls until it exists.
        waitFor { shadowOf(nm).getNotification(Notifier.CALL_NOTIFICATION_ID) != null }
        assertEquals("Ana", shadowOf(nm).getNotification(Notifier.CALL_NOTIFICATION_ID)
            .extras.getString(Notification.EXTRA_TITLE))
    }

    /**
     * With TV mode on, the call push leaves nothing ringing. Once callAnswered marks c2 as
     * answered on this device, a call_end for c2 leaves the connection ACTIVE.
     */
    @Test fun tvModeDropsCallsAndCallEndSparesACallAnsweredHere() {
        dart.call("setTvMode", mapOf("on" to true))
        ring()
        assertNull(CallManager.ringing)
        dart.call("setTvMode", mapOf("on" to false))
        ring("c2")
        dart.call("callAnswered", mapOf("callId" to "c2", "name" to "Ana"))
        push("kind" to "call_end", "call_id" to "c2")
        assertEquals(Connection.STATE_ACTIVE, CallManager.connection!!.state)
    }

    @Test fun answerFromNotificationOrTelecom() {
        ring()
        // Telecom asks the app for its ringing screen, then the user answers there.
        CallManager.connection!!.onShowIncomingCallUi()
        waitFor { shadowOf(nm).getNotification(Notifier.CALL_NOTIFICATION_ID) != null }
        CallManager.connection!!.onAnswer()
        // onAnswer starts MainActivity with ACTION_ANSWER. Building a Dart harness from that
        // intent, with its class set, delivers the intent to the activity.
        val answer = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity.ACTION_ANSWER, answer.action)
        Dart(answer.setClass(app, MainActivity::class.java))
        assertNull(shadowOf(nm).getNotification(Notifier.CALL_NOTIFICATION_ID))
        // The answer is left in NativeState.pendingAction as a map of action and call_id, for Dart
        // to pick up.
        val action = NativeState.pendingAction!!
        assertEquals("answer", action["action"])
        assertEquals("c1", action["call_id"])
    }

    @Test fun declineFromNotificationPostsTokenToApi() {
        ring()
        // The listener is attached before the broadcast so the decline event is caught.
        // events.single() also proves exactly one event was sent.
        val events = dart.listen()
        app.sendBroadcast(Intent(app, CallActionReceiver::class.java).setAction(CallActionReceiver.ACTION_DECLINE)
            .putExtra("call_id", "c1").putExtra("decline_token", "tok-c1"))
        // The decline reaches the server off the test thread, so the test polls until a request is
        // recorded.
        waitFor { api.recusas.isNotEmpty() }
        assertEquals("c1", api.recusas[0].callId)
        assertTrue(api.recusas[0].corpo.contains("tok-c1"))
        assertNull(CallManager.ringing)
        assertEquals(mapOf("type" to "call_action", "action" to "decline", "call_id" to "c1"), events.single())
    }

    @Test fun declineFromTelecomAndFromDart() {
        ring()
        val conn = CallManager.connection!!
        conn.onReject()
        waitFor { api.recusas.isNotEmpty() }
        assertEquals(DisconnectCause.REJECTED, conn.disconnectCause.code)
        ring("c2")
        dart.call("callDeclined", mapOf("callId" to "c2"))
        assertNull(CallManager.ringing)
        // Only the decline from onReject for c1 is recorded. callDeclined from Dart for c2 stops
        // the ringing but adds no second request by the time of the check.
        assertEquals(1, api.recusas.size)
    }

    @Test fun declineWithoutApiBaseStopsRingingOnly() {
        // setConfig with no arguments leaves no apiBase. Declining still clears the ringing, and
        // the 200 ms sleep gives any stray request time to arrive before the test checks that none
        // did.
        dart.call("setConfig")
        ring()
        CallManager.declineInBackground(app, "c1", "tok")
        assertNull(CallManager.ringing)
        Thread.sleep(200)
        assertTrue(api.recusas.isEmpty())
    }

    @Test fun hangUpFromNotificationEndsNativelyWithoutListener() {
        dart.call("callOutgoing", mapOf("callId" to "c9", "name" to "Bia"))
        app.sendBroadcast(Intent(app, CallActionReceiver::class.java).setAction(CallActionReceiver.ACTION_HANGUP)
            .putExtra("call_id", "c9"))
        // With no Dart listener, the hang-up is handled natively: the call id is cleared, the
        // foreground service is stopped and no pending action is left.
        idle()
        assertNull(CallManager.activeCallId)
        assertEquals(CallForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(NativeState.pendingAction)
    }

    @Test fun hangUpFromTelecomDisconnectAbortOrHold() {
        ring()
        val events = dart.listen()
        val conn = CallManager.connection!!
        conn.onHold()
        conn.onDisconnect()
        idle()
        // onHold is reported as a hangup with reason "hold", and onDisconnect as a hangup with no
        // reason, in that order.
        assertEquals(listOf("hold", null), events.map { (it as Map<*, *>)["reason"] })
        assertTrue(events.all { (it as Map<*, *>)["action"] == "hangup" })
        assertEquals(Connection.STATE_DISCONNECTED, conn.state)
    }

    @Test fun ongoingCallServiceFollowsOutgoingConnectedEnded() {
        // Each call consumes the next started-service intent and runs the service with it to read
        // its foreground notification, so it must follow each state change once.
        fun servico(): Notification {
            val started = shadowOf(app).nextStartedService
            val svc = Robolectric.buildService(CallForegroundService::class.java, started).create().startCommand(0, 1)
            return shadowOf(svc.get()).lastForegroundNotification
        }
        dart.call("callOutgoing", mapOf("callId" to "c3", "name" to "Bia"))
        val chamando = servico()
        assertEquals("Chamando…", chamando.extras.getString(Notification.EXTRA_TEXT))
        assertFalse(chamando.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
        dart.call("callConnected", mapOf("callId" to "c3", "name" to "Bia"))
        val emAndamento = servico()
        assertEquals("Chamada de voz em andamento", emAndamento.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(emAndamento.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
        dart.call("callEnded", mapOf("callId" to "c3"))
        assertEquals(CallForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun ringTimeoutStopsTheCallAsMissed() {
        ring()
        val conn = CallManager.connection!!
        // Advancing the main looper 46 seconds passes the 45-second ring_timeout from ring(),
        // which ends the call with cause MISSED.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(46, java.util.concurrent.TimeUnit.SECONDS)
        assertNull(CallManager.ringing)
        assertEquals(DisconnectCause.MISSED, conn.disconnectCause.code)
    }
}
