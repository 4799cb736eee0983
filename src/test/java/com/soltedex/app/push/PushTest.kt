/*
 * Robolectric tests for turning push payloads into notifications and Dart events, by kind: "msg"
 * builds conversation notifications with a group summary and a limited history, "aviso" keeps one
 * notice per key that opens a reel, and "security" keeps a single notice. Each test resets native
 * state first, and the notification shadow is fetched fresh on every read.
 */
package com.soltedex.app.push

import android.app.Notification
import android.app.NotificationManager
import com.soltedex.app.Dart
import com.soltedex.app.MainActivity
import com.soltedex.app.NativeState
import com.soltedex.app.app
import com.soltedex.app.idle
import com.soltedex.app.push
import com.soltedex.app.resetNative
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun reset() = resetNative()

    /**
     * The texts are read from the "text" entry of each message Bundle in EXTRA_MESSAGES, in the
     * order they are stored.
     */
    private fun mensagens(n: Notification) =
        (n.extras.getParcelableArray(Notification.EXTRA_MESSAGES)!!).map { (it as android.os.Bundle).getCharSequence("text").toString() }

    @Test fun msgPostsConversationAndSummaryAndEvent() {
        // The listener is attached while the Dart-side activity is paused. The message still posts
        // a notification and still reaches the listener as a push_msg event.
        val events = Dart().apply { controller.pause() }.listen()
        push("kind" to "msg", "conversation_id" to "g1", "conv_type" to "group", "title" to "Família",
            "sender" to "Ana", "body" to "Ana: bom dia", "message_id" to "m1")
        val n = nm.getNotification("g1".hashCode())
        // The body is shown without its sender prefix, so "<sender>: bom dia" becomes "bom dia".
        assertEquals(listOf("bom dia"), mensagens(n))
        assertEquals("Família", n.extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE).toString())
        // The summary notification's id is the hash of a fixed key, and the summary carries
        // FLAG_GROUP_SUMMARY.
        assertTrue(nm.getNotification("soltedex_conversas".hashCode()).flags and Notification.FLAG_GROUP_SUMMARY != 0)
        assertEquals(listOf(mapOf("type" to "push_msg", "conversation_id" to "g1")), events)
    }

    @Test fun historyKeepsSevenWithoutRepeatedIds() {
        // Nine messages are followed by a repeat of message_id 9. Only the last seven, m3 to m9,
        // are kept, and the repeated id is not added again.
        for (i in 1..9) push("kind" to "msg", "conversation_id" to "p", "sender" to "Bia", "body" to "m$i", "message_id" to "$i")
        push("kind" to "msg", "conversation_id" to "p", "sender" to "Bia", "body" to "m9", "message_id" to "9")
        assertEquals((3..9).map { "m$it" }, mensagens(nm.getNotification("p".hashCode())))
    }

    @Test fun noMessageNotificationInForegroundAndNoEventKept() {
        // While the app is in the foreground, a message posts no notification and leaves no
        // pending action.
        NativeState.appInForeground = true
        push("kind" to "msg", "conversation_id" to "p", "body" to "oi")
        assertTrue(nm.allNotifications.isEmpty())
        assertNull(NativeState.pendingAction)
    }

    /**
     * Notices are keyed by canal ("aviso:c:5"), then by pessoa ("aviso:a:7"), then by reel
     * ("aviso:r:r4"). r2 replaces r1 under the same canal key, so four pushes leave three
     * notifications.
     */
    @Test fun avisoOneNotificationPerKeyOpeningTheReel() {
        push("kind" to "aviso", "reel_id" to "r1", "canal_id" to "5", "title" to "Canal", "body" to "Vídeo novo")
        push("kind" to "aviso", "reel_id" to "r2", "canal_id" to "5", "title" to "Canal", "body" to "Outro")
        push("kind" to "aviso", "reel_id" to "r3", "pessoa_id" to "7", "body" to "Live")
        push("kind" to "aviso", "reel_id" to "r4", "body" to "Solto")
        assertEquals(3, nm.allNotifications.size)
        val canal = nm.getNotification("aviso:c:5".hashCode())
        assertEquals("Outro", canal.extras.getString(Notification.EXTRA_TEXT))
        val abre = shadowOf(canal.contentIntent).savedIntent
        assertEquals(MainActivity.ACTION_OPEN_REEL, abre.action)
        assertEquals("r2", abre.getStringExtra("reel_id"))
        assertTrue(nm.getNotification("aviso:a:7".hashCode()) != null && nm.getNotification("aviso:r:r4".hashCode()) != null)
    }

    /**
     * Security notices share the fixed id 9000, so the second one replaces the first.
     */
    @Test fun securityReplacesThePreviousNotice() {
        push("kind" to "security", "title" to "Novo acesso", "body" to "Entraram na sua conta")
        push("kind" to "security", "title" to "Senha trocada", "body" to "Sua senha mudou")
        assertEquals(1, nm.allNotifications.size)
        assertEquals("Senha trocada", nm.getNotification(9000).extras.getString(Notification.EXTRA_TITLE))
    }
}
