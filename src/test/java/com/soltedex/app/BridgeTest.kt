/*
 * Robolectric tests that launch MainActivity through the Dart helper, call methods on its
 * "soltedex/native" channel and check the Android side effects: notification channels, the phone
 * account, settings screens, window flags, location answers, tones, and open or share intents
 * turned into events. Work posted to the main looper only runs after idle(), and work on
 * background threads is awaited with waitFor. An event reaches the list returned by listen() only
 * while a listener is attached. With no listener, NativeState.pendingAction keeps it, and
 * takeInitialAction hands it out.
 */
package com.soltedex.app

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.Vibrator
import android.provider.OpenableColumns
import android.provider.Settings
import android.telecom.TelecomManager
import android.view.WindowManager
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertFalse
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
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

    /**
     * Runs before every test, so pushes, calls or dispatches left by an earlier test in the same
     * sandbox do not leak into the next.
     */
    @Before fun reset() = resetNative()

    @Test fun launchAnswersOnBothChannelsWithChannelsAndCallAccount() {
        val dart = Dart()
        val events = dart.listen()
        // A plain launch leaves nothing pending, so takeInitialAction answers null, and an unknown
        // method name answers notImplemented rather than an error.
        assertEquals(null, dart.call("takeInitialAction").value)
        assertTrue(dart.call("nope").notImplemented)
        val nm = app.getSystemService(NotificationManager::class.java)
        // Launch must already have created all seven channels; the id is the assertion message, so
        // a failure names the missing channel.
        for (id in listOf("msgs_v1", "groups_v1", "calls_in_v1", "calls_ongoing_v1", "calls_missed_v1", "security_v1", "videos_lives_v1"))
            assertTrue(id, nm.getNotificationChannel(id) != null)
        val telecom = app.getSystemService(TelecomManager::class.java)
        // Exactly one phone account is expected after launch; a second registration under another
        // handle would make this two.
        assertEquals(1, shadowOf(telecom).allPhoneAccounts.size)
        NativeState.dispatch(mapOf("type" to "x"))
        // Delivery to the listener is posted to the main looper, so the event list stays empty
        // until idle() runs it.
        idle()
        assertEquals(listOf(mapOf("type" to "x")), events)
    }

    @Test fun actionKeptWhileNobodyListensIsHandedOnce() {
        val dart = Dart()
        // Nobody listens yet, so the dispatch is kept as the pending action instead of being lost.
        NativeState.dispatch(mapOf("type" to "open_calls"))
        assertEquals(mapOf("type" to "open_calls"), dart.call("takeInitialAction").value)
        // The pending action is handed out once: the second takeInitialAction already answers
        // null.
        assertNull(dart.call("takeInitialAction").value)
        val events = dart.listen()
        NativeState.dispatch(mapOf("type" to "a"))
        idle()
        // After cancel, "b" is not delivered to the old list and becomes the pending action again,
        // as the last assertion checks.
        dart.cancel()
        NativeState.dispatch(mapOf("type" to "b"))
        idle()
        assertEquals(listOf(mapOf("type" to "a")), events)
        assertEquals(mapOf("type" to "b"), NativeState.pendingAction)
    }

    @Test fun configTvLockAndPermissions() {
        val dart = Dart()
        dart.call("setConfig", mapOf("apiBase" to "http://127.0.0.1:1"))
        assertEquals("http://127.0.0.1:1", NativeState.apiBase(app))
        // A setConfig without apiBase clears the stored base, so apiBase then reads null.
        dart.call("setConfig", mapOf<String, Any?>())
        assertNull(NativeState.apiBase(app))
        assertEquals(true, dart.call("setTvMode", mapOf("on" to true)).value)
        assertTrue(NativeState.modoTv(app))
        // Only a boolean true turns TV mode on; the string "sim" turns it off.
        dart.call("setTvMode", mapOf("on" to "sim"))
        assertFalse(NativeState.modoTv(app))
        // isTv follows the touchscreen feature: present gives false, absent gives true.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        assertEquals(false, dart.call("isTv").value)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false)
        assertEquals(true, dart.call("isTv").value)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        assertEquals(true, dart.call("isDeviceLocked").value)
        val status = dart.call("permissionsStatus").value as Map<*, *>
        assertEquals(setOf("notifications", "fullScreenIntent", "ignoringBatteryOptimizations", "callsChannelEnabled",
            "telecom", "sdk", "manufacturer", "model"), status.keys)
        // The calls channel was created at launch and nothing here disables it, so it reports
        // enabled.
        assertEquals(true, status["callsChannelEnabled"])
        // The sdk entry is the platform level the sandbox emulates, expected to be 35 for this
        // run.
        assertEquals(35, status["sdk"])
    }

    @Test fun openSettingsStartsTheMatchingScreen() {
        val dart = Dart()
        // Each "which" key maps to its settings action; "outro" is not one of the named keys and
        // opens the app's notification settings.
        val esperado = mapOf(
            "alarmes" to Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            "battery" to Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            "fullScreenIntent" to Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            "callsChannel" to Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS,
            "outro" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
        )
        for ((which, action) in esperado) {
            assertEquals(true, dart.call("openSettings", mapOf("which" to which)).value)
            // nextStartedActivity pops started intents in order, so each iteration checks exactly
            // the screen its own call opened; the key is the message on failure.
            assertEquals(which, action, shadowOf(app).nextStartedActivity.action)
        }
    }

    /**
     * Builds a fix at fixed coordinates, aged by ageMs. With accuracy null, the accuracy is never
     * set, so the Location carries none.
     */
    private fun fix(provider: String, accuracy: Float?, ageMs: Long = 0) = Location(provider).apply {
        latitude = -23.5
        longitude = -46.6
        time = System.currentTimeMillis() - ageMs
        if (accuracy != null) this.accuracy = accuracy
    }

    @Test fun localizacaoAtualAnswersFromCacheUpdatesOrFallback() {
        val dart = Dart()
        // Checks run in this order: no permission, then both providers off, then a cached fix,
        // then a live update, then a fallback, then failure.
        assertEquals(mapOf("erro" to "sem_permissao"), dart.call("localizacaoAtual").value)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertEquals(mapOf("erro" to "desligada"), dart.call("localizacaoAtual").value)
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 80f))
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 12f))
        // Both cached fixes are fresh, and the answer carries the GPS one's 12 rather than the
        // network one's 80.
        assertEquals(12.0, (dart.call("localizacaoAtual").value as Map<*, *>)["precisao"])
        // The network fix is an hour old with no accuracy and GPS has none, so no cached fix is
        // used and the reply stays unanswered until an update comes.
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, null, 3_600_000))
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        val porUpdate = dart.call("localizacaoAtual")
        assertFalse(porUpdate.answered)
        // The simulated GPS update answers the waiting call with its accuracy of 5.
        lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 5f))
        idle()
        assertEquals(5.0, (porUpdate.value as Map<*, *>)["precisao"])
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        val fallback = dart.call("localizacaoAtual")
        // Advancing the main looper 25 s lets the pending wait run out. With only the old network
        // fix cached, the answer reports precisao 5000.0.
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS)
        assertEquals(5000.0, (fallback.value as Map<*, *>)["precisao"])
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null)
        // With no cached fix left and no update, the same wait ends in the "falhou" error.
        val falhou = dart.call("localizacaoAtual")
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS)
        assertEquals(mapOf("erro" to "falhou"), falhou.value)
    }

    @Test fun screenOnFollowsBothReasonsAndCallIntentsShowOverLock() {
        val dart = Dart()
        val window = dart.activity.window
        // True while FLAG_KEEP_SCREEN_ON is set on the activity window.
        fun acesa() = window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        dart.call("telaAcesa", mapOf("ligada" to true))
        assertTrue(acesa())
        dart.controller.newIntent(Intent(MainActivity.ACTION_INCOMING).putExtra("call_id", "c1"))
        // An incoming-call intent also makes the activity show over the lock screen and turn the
        // screen on.
        assertTrue(shadowOf(dart.activity).showWhenLocked && shadowOf(dart.activity).turnScreenOn)
        // Turning telaAcesa off keeps the screen on, because the ringing call is a second reason
        // to keep it.
        dart.call("telaAcesa", mapOf("ligada" to false))
        assertTrue(acesa())
        // Declining the call drops the last reason: the screen flag goes off and the activity no
        // longer shows over the lock screen.
        dart.call("callDeclined", mapOf("callId" to "c1"))
        assertFalse(acesa())
        assertFalse(shadowOf(dart.activity).showWhenLocked)
        // Answering a call sets the keep-on flag again, and ending it clears the flag.
        dart.controller.newIntent(Intent(MainActivity.ACTION_ANSWER).putExtra("call_id", "c1"))
        assertTrue(acesa())
        dart.call("callEnded", mapOf("callId" to "c1"))
        assertFalse(acesa())
        dart.call("moveToBackground")
        assertTrue(shadowOf(dart.activity).isTaskMovedToBack)
    }

    @Test fun appStateAndClearingNotifications() {
        val dart = Dart()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val prefs = NativeState.prefs(app)
        // Posts a message notification for a conversation; its id is the conversation id's
        // hashCode, which the lookups below use.
        fun msg(conv: String) = Notifier.showMessage(app, mapOf("conversation_id" to conv, "sender" to "Ana", "body" to "oi"))
        msg("a"); msg("b")
        // Opening conversation "a" marks it open and also removes its notification and its stored
        // hist_a history.
        dart.call("setAppState", mapOf("conversationId" to "a"))
        assertEquals("a", NativeState.openConversationId)
        assertNull(nm.getNotification("a".hashCode()))
        assertNull(prefs.getString("hist_a", null))
        dart.call("clearConversation", mapOf("conversationId" to "b"))
        assertNull(nm.getNotification("b".hashCode()))
        msg("c")
        // A pref that is not history, set to prove that clearAllNotifications removes only hist_
        // keys and leaves others.
        prefs.edit().putString("api_base", "x").apply()
        dart.call("clearAllNotifications")
        assertTrue(nm.allNotifications.isEmpty())
        assertTrue(prefs.all.keys.none { it.startsWith("hist_") })
        assertEquals("x", prefs.getString("api_base", null))
    }

    @Test fun messageTonePlaysOrVibratesNotTwiceWithinDebounce() {
        val dart = Dart()
        val players = ArrayList<ShadowMediaPlayer>()
        // Gives every created player a known duration, and the create listener collects each
        // player so the test can count them and see their state.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        val audio = app.getSystemService(AudioManager::class.java)
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        // At volume 0 a ringtone makes its player but never starts it.
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
        // Sleeps past the debounce window, so a tone played by an earlier test cannot suppress
        // this first call.
        Thread.sleep(1600)
        dart.call("playMessageTone")
        val tocados = players.size
        assertTrue(players.any { it.state == ShadowMediaPlayer.State.STARTED })
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        // Still inside the window: vibrate mode creates no new player and does not vibrate.
        dart.call("playMessageTone")
        assertEquals(tocados, players.size)
        val vib = shadowOf(app.getSystemService(Vibrator::class.java))
        assertFalse(vib.isVibrating)
        // Once the window has passed, vibrate mode vibrates for 120 ms instead of playing.
        Thread.sleep(1600)
        dart.call("playMessageTone")
        assertEquals(120L, vib.milliseconds)
    }

    @Test fun openIntentsBecomeEventsAtLaunchAndAsNewIntents() {
        // An open intent that launches the activity becomes the initial action rather than an
        // event.
        val dart = Dart(Intent(MainActivity.ACTION_OPEN_REEL).putExtra("reel_id", "r1"))
        assertEquals(mapOf("type" to "open_reel", "reel_id" to "r1"), dart.call("takeInitialAction").value)
        val events = dart.listen()
        // This notification lets the test show that opening conversation "k" by intent also
        // removes it.
        Notifier.showMessage(app, mapOf("conversation_id" to "k", "body" to "oi"))
        val intents = listOf(
            Intent(MainActivity.ACTION_OPEN_LEMBRETES),
            Intent(MainActivity.ACTION_OPEN_CONVERSATION).putExtra("conversation_id", "k"),
            Intent(MainActivity.ACTION_OPEN_CALLS),
            Intent(MainActivity.ACTION_OPEN_CALL).putExtra("call_id", "c7"),
            Intent(Intent.ACTION_VIEW, Uri.parse("https://exemplo.example/r/1")),
            Intent(Intent.ACTION_VIEW),
        )
        intents.forEach { dart.controller.newIntent(it) }
        idle()
        assertEquals(listOf(
            mapOf("type" to "open_lembretes"),
            mapOf("type" to "open_conversation", "conversation_id" to "k"),
            mapOf("type" to "open_calls"),
            mapOf("type" to "open_call", "call_id" to "c7"),
            mapOf("type" to "deep_link", "url" to "https://exemplo.example/r/1"),
        ), events)
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification("k".hashCode()))
    }

    /** A sharing app's provider: each file under its display name. */
    class Arquivos : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query returns one row whose display name is the URI's last segment, so the shared
         * file's name comes from its URI.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun getType(uri: Uri) = "image/jpeg"
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // Each open writes "foto" to a new temp file, which the copied file must then contain.
            val f = File.createTempFile("share", null).apply { writeText("foto") }
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test fun shareCopiesCleanedFilesAtMostTenAndText() {
        Robolectric.setupContentProvider(Arquivos::class.java, "fotos")
        // Twelve files are shared, to check that only the first ten are copied.
        val uris = ArrayList((1..12).map { Uri.parse("content://fotos/minha foto ($it).jpg") })
        val dart = Dart(Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris))
        // The files are copied on a background thread, so the pending action appears only later
        // and is awaited.
        waitFor { NativeState.pendingAction != null }
        val files = NativeState.pendingAction!!["files"] as List<*>
        assertEquals(10, files.size)
        val primeiro = files[0] as Map<*, *>
        assertEquals("minha foto (1).jpg", primeiro["name"])
        assertEquals("image/jpeg", primeiro["mime"])
        // The copy keeps the display name in "name", but its path replaces spaces and parentheses
        // with underscores: "minha foto (1).jpg" ends in "_minha_foto__1_.jpg".
        assertTrue((primeiro["path"] as String).endsWith("_minha_foto__1_.jpg"))
        assertEquals("foto", File(primeiro["path"] as String).readText())
        val events = dart.listen()
        dart.controller.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "veja isto"))
        waitFor { events.isNotEmpty() }
        assertEquals(mapOf("type" to "share", "files" to emptyList<Any>(), "text" to "veja isto"), events[0])
        // Text made only of whitespace must produce no event. The sleep and idle let any
        // background work finish before the count is checked again.
        dart.controller.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, " "))
        Thread.sleep(200)
        idle()
        assertEquals(1, events.size)
    }
}
