/*
 * Runs the app from a launcher intent against a local ApiServer in a temp directory and prints
 * each reply instead of asserting it. It then allows every Telecom call request, pauses the
 * activity and delivers a call push with a decline token. Finally it rejects the call through the
 * Telecom connection CallManager holds and waits until the server has recorded the decline.
 */
package com.soltedex.app

import android.content.Intent
import android.telecom.TelecomManager
import com.soltedex.server.ApiServer
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode

/**
 * The start example (README): launches the app as Android does and plays the Dart side through the
 * stand-in messenger, with the API stand-in on 127.0.0.1, printing what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test fun start() {
        // use closes the server when the block ends, even if a step throws.
        ApiServer(Files.createTempDirectory("api").toFile()).use { api ->
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity::class.java)
            val dart = Dart(launch)
            println("takeInitialAction -> ${dart.call("takeInitialAction")}")
            dart.controller.newIntent(Intent(MainActivity.ACTION_OPEN_LEMBRETES))
            println("takeInitialAction -> ${dart.call("takeInitialAction")}")
            val events = dart.listen()
            println("setConfig -> ${dart.call("setConfig", mapOf("apiBase" to api.base))}")
            println("isTv -> ${dart.call("isTv")}")
            println("permissionsStatus -> ${dart.call("permissionsStatus")}")
            println("lembretesPodeExato -> ${dart.call("lembretesPodeExato")}")

            // With every request allowed, addNewIncomingCall succeeds, so the call rings through
            // Telecom instead of the notification fallback, and a connection exists to reject.
            shadowOf(app.getSystemService(TelecomManager::class.java)).setCallRequestMode(CallRequestMode.ALLOW_ALL)
            dart.controller.pause()
            push("kind" to "call", "call_id" to "c1", "caller_name" to "Ana", "decline_token" to "t1")
            println("currentRingingCall -> ${dart.call("currentRingingCall")}")
            com.soltedex.app.call.CallManager.connection!!.onReject()
            // The decline is posted on a background thread, so the test waits until the server
            // lists it.
            waitFor { api.recusas.isNotEmpty() }
            println("API received -> ${api.recusas}")
            println("events -> $events")
        }
    }
}
