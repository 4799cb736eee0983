/*
 * Robolectric tests for reminders: storing them, scheduling them with AlarmManager, firing them
 * through AlarmeService and AlarmeActivity, the Dart channel methods, and push updates. setUp
 * serves two small files from a temporary folder through ApiServer, gives every MediaPlayer a 1000
 * ms length and records its shadow, and allows exact alarms. The helpers chain together: guardar
 * saves and schedules a reminder, alarme finds its scheduled alarm by extras, disparar fires that
 * alarm and runs the service Android was asked to start, and tela opens the alarm screen with the
 * keyguard locked. Firing and screens build on alarms that guardar scheduled.
 */
package com.soltedex.app.lembretes

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.soltedex.app.Dart
import com.soltedex.app.R
import com.soltedex.app.app
import com.soltedex.app.idle
import com.soltedex.app.resetNative
import com.soltedex.app.waitFor
import com.soltedex.server.ApiServer
import java.io.File
import java.nio.file.Files
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class LembretesTest {

    private lateinit var api: ApiServer
    private lateinit var pasta: File
    private lateinit var dart: Dart
    /**
     * The create listener fills this list in creation order, so players[0] is the first player
     * made since the list was last cleared.
     */
    private val players = ArrayList<ShadowMediaPlayer>()
    private val alarmes get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val agora get() = System.currentTimeMillis()

    @Before fun setUp() {
        resetNative()
        pasta = Files.createTempDirectory("api").toFile()
        // The files are 3 and 4 bytes long, so a length of 4 later shows the music file was
        // downloaded, not the voice file.
        File(pasta, "voz.wav").writeBytes(byteArrayOf(1, 2, 3))
        File(pasta, "musica.wav").writeBytes(byteArrayOf(4, 5, 6, 7))
        api = ApiServer(pasta)
        // MediaInfo(1000, 0) gives each data source a 1000 ms length and no preparation delay, so
        // players can start at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        // Exact alarms are allowed by default. podeExatoAnswersAndPicksExactOrInexact turns this
        // off partway through.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        dart = Dart()
    }

    @After fun tearDown() = api.close()

    /**
     * Extra pairs are put after the defaults and overwrite them. For example, "hora" to "07:30"
     * replaces "08:00".
     */
    private fun json(id: Long, vararg campos: Pair<String, Any>) = JSONObject()
        .put("id", id).put("texto", "Tomar remédio").put("hora", "08:00").put("fuso", "America/Sao_Paulo")
        .apply { campos.forEach { put(it.first, it.second) } }

    /**
     * Saving and then scheduling means an alarm exists afterwards, unless Agendador finds no next
     * time for the reminder.
     */
    private fun guardar(id: Long, vararg campos: Pair<String, Any>): Lembrete =
        Lembrete.de(json(id, *campos)).also { Store.salvar(app, it); Agendador.agendar(app, it) }

    /**
     * Matching on both lembrete_id and the adiado flag keeps a reminder's regular alarm apart from
     * its snooze. An intent without adiado counts as false.
     */
    private fun alarme(id: Long, adiado: Boolean = false) = alarmes.scheduledAlarms.firstOrNull {
        val i = shadowOf(it.operation).savedIntent
        i.getLongExtra("lembrete_id", -1) == id && i.getBooleanExtra("adiado", false) == adiado
    }

    private fun push(vararg data: Pair<String, String>) = com.soltedex.app.push("kind" to "lembrete", *data)

    /** Android starts the service that the app asked for. */
    private fun servicoIniciado(): ServiceController<AlarmeService> {
        // nextStartedService takes the next intent off the queue, so each call sees a different
        // start.
        val i = shadowOf(app).nextStartedService
        assertEquals(AlarmeService::class.java.name, i.component!!.className)
        return Robolectric.buildService(AlarmeService::class.java, i).create().startCommand(0, 1)
    }

    private fun disparar(id: Long, adiado: Boolean = false): ServiceController<AlarmeService> {
        // The !! makes the test fail here if no alarm is scheduled for that id and flag.
        alarmes.fireAlarm(alarme(id, adiado)!!)
        idle()
        return servicoIniciado()
    }

    private fun notificacao(svc: ServiceController<AlarmeService>) = shadowOf(svc.get()).lastForegroundNotification

    /**
     * Buttons are TextViews, so their labels appear in this list along with plain text.
     */
    private fun textos(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    private fun tela(id: Long) = tela(Intent(app, AlarmeActivity::class.java).putExtra("lembrete_id", id))

    // The alarm screen shows over the lock screen, which asks the keyguard to go.
    private fun tela(i: Intent) = shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true).let {
        Robolectric.buildActivity(AlarmeActivity::class.java, i).setup()
    }

    /**
     * A ViewGroup that matches is returned itself, and its children are not searched.
     */
    private fun <T : View> achar(v: View, tipo: Class<T>): List<T> = when {
        tipo.isInstance(v) -> listOf(tipo.cast(v))
        v is ViewGroup -> (0 until v.childCount).flatMap { achar(v.getChildAt(it), tipo) }
        else -> emptyList()
    }

    @Test fun sincronizarKeepsActiveAndPausedDownloadsAndSchedules() {
        guardar(9)
        // One-offs that rang: the one moved to a new date rings again, the unchanged one does not.
        listOf(4L, 5L).forEach { guardar(it, "data" to "2030-01-01"); disparar(it) }
        val lista = JSONArray()
            .put(json(4, "data" to "2030-02-01"))
            .put(json(5, "data" to "2030-01-01"))
            .put(json(1, "dias" to 1, "hora" to "07:30", "voz_url" to "${api.base}/files/voz.wav",
                "musica_url" to "${api.base}/files/musica.wav"))
            .put(json(2, "situacao" to "pausado", "data" to "2030-05-10", "hora" to "14:00", "fuso" to "Asia/Tokyo"))
            .put(json(3, "situacao" to "concluido"))
        assertEquals(true, dart.call("lembretesSincronizar", mapOf("json" to lista.toString())).value)
        // Reminder 9 is dropped because it is missing from the list, and 3 because it is
        // "concluido". The rest keep the list's order.
        assertEquals(listOf(4L, 5L, 1L, 2L), Store.todos(app).map { it.id })
        assertNull(alarme(9))
        assertEquals(ZonedDateTime.of(2030, 2, 1, 8, 0, 0, 0, ZoneId.of("America/Sao_Paulo")).toInstant().toEpochMilli(),
            alarme(4)!!.triggerAtTime)
        // Reminder 5 keeps the date it already rang on, so no new alarm is set.
        assertNull(alarme(5))
        assertNull(alarme(3))
        // With dias 1, the test expects the next Monday at 07:30 in the reminder's zone, within
        // the next seven days (up to 604,800,000 ms).
        val segunda = Instant.ofEpochMilli(alarme(1)!!.triggerAtTime).atZone(ZoneId.of("America/Sao_Paulo"))
        assertEquals(DayOfWeek.MONDAY, segunda.dayOfWeek)
        assertEquals(LocalTime.of(7, 30), segunda.toLocalTime())
        assertTrue(alarme(1)!!.triggerAtTime - agora in 1..7 * 86_400_000L)
        // A paused reminder is still scheduled, at its own date and hour in its own zone, here
        // Tokyo.
        assertEquals(ZonedDateTime.of(2030, 5, 10, 14, 0, 0, 0, ZoneId.of("Asia/Tokyo")).toInstant().toEpochMilli(),
            alarme(2)!!.triggerAtTime)
        // The voice and music downloads finish off the test thread, so the test polls for both
        // files.
        waitFor { Store.arquivoVoz(app, 1).exists() && Store.arquivoMusica(app, 1).exists() }
        assertEquals(4L, Store.arquivoMusica(app, 1).length())
    }

    @Test fun pushSalvarApagarFeitoAndPendente() {
        val events = dart.listen()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        push("acao" to "salvar", "lembrete" to json(5).toString())
        assertNotNull(Store.um(app, 5))
        assertNotNull(alarme(5))
        push("acao" to "apagar", "lembrete" to """{"id":5}""")
        assertNull(Store.um(app, 5))
        assertNull(alarme(5))
        push("acao" to "feito", "titulo" to "Feito ✓", "texto" to "Ana tomou", "lembrete_id" to "5")
        assertEquals("Ana tomou", nm.getNotification("feito5".hashCode()).extras.getString(Notification.EXTRA_TEXT))
        push("acao" to "salvar", "lembrete" to json(6, "situacao" to "pendente",
            "criador" to JSONObject().put("display_name", "Ana").put("id", "a")).toString())
        // A pending reminder is not stored or scheduled. It shows an invite notification with id
        // "convite6".hashCode() instead.
        assertNull(Store.um(app, 6))
        assertNull(alarme(6))
        assertEquals("Ana quer te lembrar",
            nm.getNotification("convite6".hashCode()).extras.getString(Notification.EXTRA_TITLE))
        // Each of the four pushes (salvar, apagar, feito and the pending salvar) sends one
        // lembretes_mudaram event.
        assertEquals(4, events.count { it == mapOf("type" to "lembretes_mudaram") })
    }

    @Test fun alarmRingsWithNotificationMelodyVoiceAndScreen() {
        guardar(7, "musica" to "sino")
        val svc = disparar(7)
        val n = notificacao(svc)
        assertEquals(listOf("Feito", "Lembrar em 10 min"), n.actions.map { it.title.toString() })
        // musica "sino" selects the raw resource lembrete_sino, played by the first player.
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://com.soltedex.app/${R.raw.lembrete_sino}")),
            players[0].dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, players[0].state)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // If the TTS engine has not reported init yet, the test reports success so that synthesis
        // runs.
        if (tts.lastSynthesizeToFileText == null) tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Tomar remédio", tts.lastSynthesizeToFileText)
        val primeira = tela(7)
        val screen = primeira.get()
        val views = textos(screen.window.decorView)
        assertTrue(views.containsAll(listOf("Lembrete", "Tomar remédio", "Feito ✓", "Lembrar em 10 min")))
        // A reminder with no trilha shows no WebView.
        assertTrue(achar(screen.window.decorView, WebView::class.java).isEmpty())
        // A second reminder rings on the same service. Android hands its full-screen intent to an
        // open singleInstance screen as a new intent; otherwise it makes a new screen.
        guardar(23, "texto" to "Beber água")
        alarmes.fireAlarm(alarme(23)!!)
        idle()
        // The second start goes to the same service instance with startId 2, and its new
        // full-screen intent carries reminder 23.
        svc.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        val i = shadowOf(notificacao(svc).fullScreenIntent).savedIntent
        val modo = app.packageManager.getActivityInfo(ComponentName(app, AlarmeActivity::class.java), 0).launchMode
        // The launch mode comes from the manifest, so the test follows whichever path Android
        // would take.
        val segunda = if (modo == ActivityInfo.LAUNCH_SINGLE_INSTANCE) primeira.newIntent(i).get() else tela(i).get()
        assertTrue(textos(segunda.window.decorView).contains("Beber água"))
        achar(segunda.window.decorView, Button::class.java).first { it.text == "Feito ✓" }.performClick()
        // Only the "Feito ✓" tap for 23 is recorded as a response.
        assertEquals(listOf(23L), (dart.call("lembretesRespostas").value as List<*>).map { (it as Map<*, *>)["lembrete_id"] })
    }

    @Test fun wakeUpWithTrilhaShowsPlayerAndInactiveDoesNotRing() {
        guardar(8, "modo" to "acordar", "trilha" to JSONObject().put("youtube_id", "abcdefghijk").put("titulo", "Bom dia"))
        val n = notificacao(disparar(8))
        assertEquals(listOf("Acordei", "Soneca 5 min"), n.actions.map { it.title.toString() })
        // In wake-up mode with a trilha, no MediaPlayer is created, and the screen holds exactly
        // one WebView.
        assertTrue(players.isEmpty())
        val screen = tela(8).get().window.decorView
        assertEquals(1, achar(screen, WebView::class.java).size)
        assertTrue(textos(screen).containsAll(listOf("Despertador", "Acordei ☀", "Soneca 5 min", "Bom dia")))
        // dias 127 sets all seven bits (1 through 64). The test expects a paused repeating
        // reminder to stay scheduled, while its firing starts no service.
        guardar(10, "situacao" to "pausado", "dias" to 127)
        alarmes.fireAlarm(alarme(10)!!)
        idle()
        assertNull(shadowOf(app).nextStartedService)
        assertNotNull(alarme(10))
    }

    @Test fun melodyPrefersLocalThenDownloadedThenRawThenManha() {
        // Clearing players first makes players[0] the player made for this firing.
        fun melodia(id: Long): DataSource {
            players.clear()
            disparar(id)
            return players[0].dataSource
        }
        guardar(20, "musica" to "inexistente", "dias" to 127)
        // An unknown musica name falls back to the lembrete_manha resource.
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://com.soltedex.app/${R.raw.lembrete_manha}")),
            melodia(20))
        val l = guardar(21, "musica_url" to "${api.base}/files/musica.wav", "dias" to 127)
        // The test waits for the music file after this call, so it expects baixarVoz to fetch the
        // music as well.
        Store.baixarVoz(app, l)
        waitFor { Store.arquivoMusica(app, 21).exists() }
        assertEquals(DataSource.toDataSource(Store.arquivoMusica(app, 21).path), melodia(21))
        dart.call("lembretesMusicaLocal", mapOf("id" to "21", "caminho" to "/sdcard/minha.mp3"))
        assertEquals(DataSource.toDataSource("/sdcard/minha.mp3"), melodia(21))
        // A blank path, here a single space, clears the local choice, and the downloaded file is
        // used again.
        dart.call("lembretesMusicaLocal", mapOf("id" to "21", "caminho" to " "))
        assertEquals(DataSource.toDataSource(Store.arquivoMusica(app, 21).path), melodia(21))
    }

    @Test fun feitoAndAdiarRecordStopCloseAndSnooze() {
        guardar(11, "dias" to 127)
        val svc = disparar(11)
        val screen = tela(11)
        // actions[1] is "Lembrar em 10 min", which stops the service, closes the screen and
        // schedules a snooze.
        notificacao(svc).actions[1].actionIntent.send()
        idle()
        assertEquals(AlarmeService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        svc.destroy()
        assertTrue(screen.get().isFinishing)
        val soneca = alarme(11, adiado = true)!!
        // The snooze lands 9 to 10 minutes ahead, which leaves room for the time spent since the
        // tap.
        assertTrue(soneca.triggerAtTime - agora in 9 * 60_000L..10 * 60_000L)
        assertNotNull(alarme(11))
        val regular = alarme(11)!!.triggerAtTime
        disparar(11, adiado = true)
        // Firing the snooze does not move the regular alarm.
        assertEquals(regular, alarme(11)!!.triggerAtTime)
        val outra = tela(11).get()
        achar(outra.window.decorView, Button::class.java).first { it.text == "Feito ✓" }.performClick()
        assertTrue(outra.isFinishing)
        val respostas = dart.call("lembretesRespostas").value as List<*>
        assertEquals(listOf("adiado", "feito"), respostas.map { (it as Map<*, *>)["acao"] })
        assertEquals(11L, (respostas[0] as Map<*, *>)["lembrete_id"])
        // Reading the responses empties them, so a second read returns an empty list.
        assertEquals(emptyList<Any>(), dart.call("lembretesRespostas").value)
    }

    @Test fun wakeUpSnoozesFiveMinutes() {
        guardar(12, "modo" to "acordar")
        RespostaReceiver.responder(app, 12, "adiado")
        // A wake-up snooze is 4 to 5 minutes, against 9 to 10 in the default mode.
        assertTrue(alarme(12, adiado = true)!!.triggerAtTime - agora in 4 * 60_000L..5 * 60_000L)
    }

    @Test fun testarRingsNowAndOpensScreenForTrilha() {
        val trilha = JSONObject().put("youtube_id", "abcdefghijk")
        assertEquals(true, dart.call("lembretesTestar", mapOf("json" to json(13, "trilha" to trilha).toString())).value)
        val n = notificacao(servicoIniciado())
        assertEquals("Tomar remédio", n.extras.getString(Notification.EXTRA_TEXT))
        // Testing a reminder with a trilha rings at once and also opens AlarmeActivity.
        assertEquals(AlarmeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        guardar(14, "texto" to "Guardado")
        dart.call("lembretesTestar", mapOf("json" to json(14, "texto" to "Teste").toString()))
        // Testing an id that is already stored does not overwrite the stored text. With no trilha,
        // no activity is started.
        assertEquals("Guardado", Store.um(app, 14)!!.texto)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun podeExatoAnswersAndPicksExactOrInexact() {
        assertEquals(true, dart.call("lembretesPodeExato").value)
        // While exact alarms are allowed, the window is WINDOW_EXACT. After that permission is
        // refused, a reminder gets an inexact window.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, guardar(15).let { alarme(15)!!.windowLengthMs })
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertEquals(false, dart.call("lembretesPodeExato").value)
        guardar(16)
        assertTrue(alarme(16)!!.windowLengthMs != ShadowAlarmManager.WINDOW_EXACT)
    }

    @Test fun bootReschedulesEveryStoredReminder() {
        Store.salvar(app, Lembrete.de(json(17)))
        Store.salvar(app, Lembrete.de(json(18, "dias" to 64)))
        // Both reminders are stored without being scheduled, so only the boot broadcast can create
        // their alarms. dias 64 falls on a Sunday.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertNotNull(alarme(17))
        assertEquals(DayOfWeek.SUNDAY, Instant.ofEpochMilli(alarme(18)!!.triggerAtTime).atZone(ZoneId.of("America/Sao_Paulo")).dayOfWeek)
    }

    @Test fun oneOffRingsOnceButItsSnoozeStillRings() {
        guardar(19)
        disparar(19)
        // After ringing, a reminder with no dias and no data has no next time, and reagendarTodos
        // does not bring it back.
        assertNull(alarme(19))
        Agendador.reagendarTodos(app)
        assertNull(alarme(19))
        RespostaReceiver.responder(app, 19, "adiado")
        // A snooze of that one-off still rings.
        assertNotNull(disparar(19, adiado = true).get())
    }

    @Test fun pastDateIsNotDueAndFailedDownloadLeavesNoFile() {
        val l = guardar(22, "data" to "2020-01-01")
        assertNull(alarme(22))
        // An hour of "25:99" cannot be parsed, so proximo finds no next time.
        assertNull(Agendador.proximo(l.copy(hora = "25:99", data = null), agora))
        Store.baixarVoz(app, l.copy(vozUrl = "${api.base}/files/nada.wav"))
        // The failed download runs off the test thread. The sleep lets it finish, and then it must
        // leave neither the file nor a .tmp file behind.
        Thread.sleep(300)
        assertFalse(Store.arquivoVoz(app, 22).exists())
        assertTrue(Store.arquivoVoz(app, 22).parentFile!!.listFiles()!!.none { it.name.endsWith(".tmp") })
    }
}
