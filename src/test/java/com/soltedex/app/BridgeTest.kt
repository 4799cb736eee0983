package com.soltedex.app

import android.app.NotificationManager
import android.telecom.TelecomManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    @Before fun reset() = resetNative()

    @Test fun launchAnswersOnBothChannelsWithChannelsAndCallAccount() {
        val dart = Dart()
        val events = dart.listen()
        assertEquals(null, dart.call("takeInitialAction").value)
        assertTrue(dart.call("nope").notImplemented)
        val nm = app.getSystemService(NotificationManager::class.java)
        for (id in listOf("msgs_v1", "groups_v1", "calls_in_v1", "calls_ongoing_v1", "calls_missed_v1", "security_v1", "videos_lives_v1"))
            assertTrue(id, nm.getNotificationChannel(id) != null)
        val telecom = app.getSystemService(TelecomManager::class.java)
        assertEquals(1, shadowOf(telecom).allPhoneAccounts.size)
        NativeState.dispatch(mapOf("type" to "x"))
        idle()
        assertEquals(listOf(mapOf("type" to "x")), events)
    }

    @Test fun actionKeptWhileNobodyListensIsHandedOnce() {
        val dart = Dart()
        NativeState.dispatch(mapOf("type" to "open_calls"))
        assertEquals(mapOf("type" to "open_calls"), dart.call("takeInitialAction").value)
        assertNull(dart.call("takeInitialAction").value)
        val events = dart.listen()
        NativeState.dispatch(mapOf("type" to "a"))
        idle()
        dart.cancel()
        NativeState.dispatch(mapOf("type" to "b"))
        idle()
        assertEquals(listOf(mapOf("type" to "a")), events)
        assertEquals(mapOf("type" to "b"), NativeState.pendingAction)
    }
}
