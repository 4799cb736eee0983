package com.soltedex.app

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import android.os.Looper

/** Plays the Dart side: launches MainActivity as Android does and talks through its messenger. */
class Dart(intent: Intent? = null) {
    val controller: ActivityController<MainActivity> =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()
    val activity: MainActivity get() = controller.get()
    val messenger: BinaryMessenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

    fun call(method: String, args: Map<String, Any?> = emptyMap()): BinaryMessenger.Reply {
        val reply = messenger.invokeMethod("soltedex/native", method, args)
        idle()
        return reply
    }

    fun listen(): MutableList<Any?> = messenger.listen("soltedex/native/events")

    fun cancel() = messenger.cancel("soltedex/native/events")
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Waits (running the main looper) until [cond] holds, for work done on background threads. */
fun waitFor(timeoutMs: Long = 5000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        idle()
    }
}

/** A push as Firebase delivers it to the app's messaging service. */
fun push(vararg data: Pair<String, String>) {
    val b = com.google.firebase.messaging.RemoteMessage.Builder("x")
    data.forEach { b.addData(it.first, it.second) }
    Robolectric.buildService(com.soltedex.app.push.PtMessagingService::class.java).create().get().onMessageReceived(b.build())
    idle()
}

val app: android.app.Application get() = RuntimeEnvironment.getApplication()

/** Process singletons outlive a test in Robolectric's sandbox: each test starts them afresh. */
fun resetNative() {
    NativeState.eventSink = null
    NativeState.pendingAction = null
    NativeState.appInForeground = false
    NativeState.openConversationId = null
    com.soltedex.app.call.CallManager.apply {
        ringing = null
        connection = null
        activeCallId = null
        answeredHere = false
    }
}
