/*
 * Hosts the Flutter UI and bridges it to native Android. Dart sends commands over the
 * "soltedex/native" method channel, and native events go back over "soltedex/native/events"
 * through NativeState.eventSink. Calls, notifications, reminders, location and settings requests
 * are passed on to CallManager, Notifier, Store, LembretesPush, Agendador and system services, and
 * each branch answers through its result. Launch intents and new intents go through handleIntent,
 * which turns each action into a map for NativeState.dispatch; shared files are first copied to
 * the cache on a worker thread. A call flag and a filming flag share the window's keep-screen-on
 * flag through aplicarTelaAcesa.
 */
package com.soltedex.app

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.OpenableColumns
import android.provider.Settings
import android.telecom.DisconnectCause
import android.view.WindowManager
import androidx.core.app.NotificationManagerCompat
import com.soltedex.app.call.CallManager
import com.soltedex.app.lembretes.Agendador
import com.soltedex.app.lembretes.AlarmeActivity
import com.soltedex.app.lembretes.AlarmeService
import com.soltedex.app.lembretes.Lembrete
import com.soltedex.app.lembretes.LembretesPush
import com.soltedex.app.lembretes.Store
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.LinkedHashMap
import org.json.JSONObject

/**
 * onCreate sets up the notification channels and the call account before it handles the launch
 * intent, so handling the intent always runs after both.
 */
class MainActivity : FlutterActivity() {

    /**
     * These are the intent actions that handleIntent reacts to; a sender must use these exact
     * strings for its branch to run.
     */
    companion object {
        const val ACTION_OPEN_CALLS = "com.soltedex.app.OPEN_CALLS"
        const val ACTION_OPEN_CALL = "com.soltedex.app.OPEN_CALL"
        const val ACTION_ANSWER = "com.soltedex.app.ANSWER"
        const val ACTION_INCOMING = "com.soltedex.app.INCOMING"
        const val ACTION_OPEN_CONVERSATION = "com.soltedex.app.OPEN_CONVERSATION"
        const val ACTION_OPEN_REEL = "com.soltedex.app.OPEN_REEL"
        const val ACTION_OPEN_LEMBRETES = "com.soltedex.app.OPEN_LEMBRETES"
    }

    /**
     * Screen-on request from a call shown over the lock screen; only showOverLockScreen sets it.
     */
    private var telaAcesaChamada = false
    /**
     * Screen-on request from Dart through "telaAcesa". It is kept apart from the call flag so that
     * ending a call does not drop a request Dart still holds, and the other way round.
     */
    private var telaAcesaFilmar = false

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        val messenger = flutterEngine.dartExecutor.binaryMessenger

        // Only one sink is kept: a new onListen replaces it, and onCancel leaves
        // NativeState.eventSink null until Dart listens again.
        EventChannel(messenger, "soltedex/native/events").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                // Wraps the sink in a lambda, so NativeState only holds a function that takes a
                // map.
                NativeState.eventSink = { map -> events.success(map) }
            }
            override fun onCancel(arguments: Any?) {
                NativeState.eventSink = null
            }
        })

        MethodChannel(messenger, "soltedex/native").setMethodCallHandler { call, result ->
            when (call.method) {
                "setConfig" -> {
                    // Stores apiBase under api_base; a missing argument passes null to putString.
                    NativeState.prefs(applicationContext).edit()
                        .putString("api_base", call.argument<String>("apiBase"))
                        .apply()
                    result.success(true)
                }

                "isDeviceLocked" -> {
                    // Reports whether the keyguard is showing right now, which is not the same as
                    // whether a secure lock is set.
                    val keyguard = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                    result.success(keyguard.isKeyguardLocked)
                }

                "callOutgoing" -> {
                    // callId is required, since a missing one makes !! throw before CallManager is
                    // called. A missing name falls back to the fixed default. The same holds for
                    // callAnswered and callConnected.
                    CallManager.onOutgoing(
                        applicationContext,
                        call.argument<String>("callId")!!,
                        call.argument<String>("name") ?: "PT Shat"
                    )
                    result.success(true)
                }

                "callAnswered" -> {
                    CallManager.onAnswered(
                        applicationContext,
                        call.argument<String>("callId")!!,
                        call.argument<String>("name") ?: "PT Shat"
                    )
                    result.success(true)
                }

                "callEnded" -> {
                    // Unlike the start events, a missing callId becomes an empty string instead of
                    // throwing. Leaving the lock screen also clears the call's screen-on request
                    // through showOverLockScreen(false).
                    CallManager.onEnded(applicationContext, call.argument<String>("callId") ?: "")
                    showOverLockScreen(false)
                    result.success(true)
                }

                "callDeclined" -> {
                    // Stops the ringing with REJECTED as the telecom disconnect cause, then undoes
                    // the lock-screen display in the same way callEnded does.
                    CallManager.stopRinging(applicationContext, call.argument<String>("callId") ?: "", DisconnectCause.REJECTED)
                    showOverLockScreen(false)
                    result.success(true)
                }

                "telaAcesa" -> {
                    // Only a literal true turns it on; false, null or a missing argument turn it
                    // off.
                    telaAcesaFilmar = call.argument<Boolean>("ligada") == true
                    aplicarTelaAcesa()
                    result.success(true)
                }

                "callConnected" -> {
                    CallManager.onConnected(
                        applicationContext,
                        call.argument<String>("callId")!!,
                        call.argument<String>("name") ?: "PT Shat"
                    )
                    result.success(true)
                }

                "takeInitialAction" -> {
                    // Read and clear: the first caller gets the pending action, and later calls
                    // get null until something sets it again.
                    val pending = NativeState.pendingAction
                    NativeState.pendingAction = null
                    result.success(pending)
                }

                "currentRingingCall" -> {
                    // Null when CallManager has no ringing call, otherwise the ringing call's map
                    // form.
                    result.success(CallManager.ringing?.toMap())
                }

                "moveToBackground" -> {
                    // Passing true lets the task go to the back even when this activity is not its
                    // root.
                    moveTaskToBack(true)
                    result.success(true)
                }

                "setAppState" -> {
                    // The open conversation id is stored even when it is null, which clears it.
                    // Its notifications are cleared only for an id that is not null.
                    NativeState.openConversationId = call.argument<String>("conversationId")
                    call.argument<String>("conversationId")?.let {
                        Notifier.clearConversation(applicationContext, it)
                    }
                    result.success(true)
                }

                "clearConversation" -> {
                    call.argument<String>("conversationId")?.let {
                        Notifier.clearConversation(applicationContext, it)
                    }
                    result.success(true)
                }

                "playMessageTone" -> {
                    Notifier.playInAppTone(applicationContext)
                    result.success(true)
                }

                "clearAllNotifications" -> {
                    Notifier.clearAllMessages(applicationContext)
                    result.success(true)
                }

                "permissionsStatus" -> {
                    val nm = getSystemService(NotificationManager::class.java)
                    val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                    // Where a feature needs a newer API level, its entry reports true instead of
                    // false. For example, on API 33 fullScreenIntent is true without asking the
                    // system. A calls channel that does not exist counts as IMPORTANCE_NONE and
                    // reads false; the entry is true only at IMPORTANCE_HIGH or above. telecom is
                    // true from API 26.
                    result.success(
                        mapOf(
                            "notifications" to
                                NotificationManagerCompat.from(applicationContext)
                                    .areNotificationsEnabled(),
                            "fullScreenIntent" to
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                                    nm.canUseFullScreenIntent() else true,
                            "ignoringBatteryOptimizations" to
                                pm.isIgnoringBatteryOptimizations(packageName),
                            "callsChannelEnabled" to
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            (nm.getNotificationChannel(Notifier.CH_CALLS)?.importance
                                    ?: NotificationManager.IMPORTANCE_NONE) >=
                                NotificationManager.IMPORTANCE_HIGH
                                else true,
                            "telecom" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O),
                            "sdk" to Build.VERSION.SDK_INT,
                            "manufacturer" to Build.MANUFACTURER,
                            "model" to Build.MODEL
                        )
                    )
                }

                // Localização atual: verifica a permissão antes de pedir a fix.
                "localizacaoAtual" -> localizacaoAtual(result)

                "setTvMode" -> {
                    // Any value other than a Boolean true, including a missing argument, stores
                    // false for modo_tv.
                    NativeState.prefs(applicationContext).edit()
                        .putBoolean("modo_tv", call.argument<Any?>("on") == true).apply()
                    result.success(true)
                }

                // Dispositivo é TV? Modo de UI de televisão, feature LEANBACK ou
                // ausência de tela de toque.
                "isTv" -> {
                    // With as?, a missing service leaves typeTv false. A device without a
                    // touchscreen also counts as a TV, even if it has no leanback feature.
                    val uiMode = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                    val typeTv = uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
                    result.success(typeTv || packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                        !packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
                }

                "openSettings" -> {
                    // which picks a settings screen, and each branch gives null when the API level
                    // lacks that screen. For example, "alarmes" on API 30 gives null, so app
                    // details opens. A null or unknown which opens the app's notification settings
                    // on API 26+.
                    val which = call.argument<String>("which")
                    val exact = when (which) {
                        "alarmes" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            // The exact-alarm permission screen exists from API 31 (S).
                            Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:$packageName")) else null
                        "battery" -> {
                            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                            // Once the exemption is granted, the general optimization list opens
                            // instead of the direct request.
                            val direct = Intent(
                                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:$packageName")
                            )
                            // Só usa o pedido direto se ainda NÃO está liberado e se o aparelho a suporta.
                            if (!pm.isIgnoringBatteryOptimizations(packageName) &&
                                direct.resolveActivity(packageManager) != null) direct
                            else Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        }
                        "fullScreenIntent" -> if (Build.VERSION.SDK_INT >= 34)
                            // Uses the literal 34, the same level as the UPSIDE_DOWN_CAKE check in
                            // permissionsStatus.
                            Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                Uri.parse("package:$packageName")) else null
                        "callsChannel" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            // Opens the calls channel page, where the user can raise the
                            // importance that permissionsStatus compares with HIGH.
                            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                                .putExtra(Settings.EXTRA_CHANNEL_ID, Notifier.CH_CALLS)
                        else null
                        else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                        else null
                    }
                    // Sem tela específica, cai nos detalhes do app.
                    val intent = if (exact != null) exact
                        else Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName"))
                    // NEW_TASK is added to whichever intent was chosen. If no activity handles it,
                    // startActivity throws and Dart gets false instead of an error.
                    try {
                        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        result.success(true)
                    } catch (_: Exception) {
                        result.success(false)
                    }
                }

                "lembretesSincronizar" -> {
                    // A missing json argument syncs an empty array.
                    LembretesPush.INSTANCE.sincronizar(applicationContext, call.argument<String>("json") ?: "[]")
                    result.success(true)
                }

                "lembretesRespostas" -> result.success(Store.tirarRespostas(applicationContext))

                "lembretesMusicaLocal" -> {
                    // A missing or non-numeric id becomes 0, and caminho is passed on even when it
                    // is null.
                    Store.definirMusicaLocal(
                        applicationContext,
                        call.argument<String>("id")?.toLongOrNull() ?: 0L,
                        call.argument<String>("caminho")
                    )
                    result.success(true)
                }

                // Alarme de teste: toca já pelo service do alarme.
                "lembretesTestar" -> {
                    // A missing json argument is parsed as an empty object.
                    val lembrete = Lembrete.de(JSONObject(call.argument<String>("json") ?: "{}"))
                    // A reminder with id 0 is always saved.
                    if (lembrete.id != 0L) {
                        // Não sobrescreve um lembrete já guardado com o mesmo ID.
                        if (Store.um(applicationContext, lembrete.id) == null)
                            Store.salvar(applicationContext, lembrete)
                    } else {
                        Store.salvar(applicationContext, lembrete)
                    }
                    // Only the id goes to the service, not the parsed reminder. From API 26 the
                    // service must be started with startForegroundService.
                    val svc = Intent(applicationContext, AlarmeService::class.java)
                        .putExtra("lembrete_id", lembrete.id)
                    if (Build.VERSION.SDK_INT >= 26) applicationContext.startForegroundService(svc)
                    else applicationContext.startService(svc)
                    // The alarm screen opens only for reminders with a ytId. NEW_TASK is added
                    // because the intent is built on the application context.
                    if (lembrete.ytId != null) {
                        startActivity(Intent(applicationContext, AlarmeActivity::class.java)
                            .putExtra("lembrete_id", lembrete.id)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    result.success(true)
                }

                "lembretesPodeExato" ->
                    result.success(Agendador.podeExato(applicationContext))

                else -> result.notImplemented()
            }
        }
    }

    /**
     * Answers once, either with lat, lon and precisao or with an erro of sem_permissao, desligada
     * or falhou. It tries a recent cached fix first, then live updates from every enabled
     * provider, and after 25 seconds the newest cached fix of any age.
     */
    private fun localizacaoAtual(result: MethodChannel.Result) {
        // A fix without accuracy reports 5000.0 metres as precisao, so callers see it as very
        // coarse.
        fun mapa(fix: Location): Map<String, Double> = mapOf(
            "lat" to fix.latitude,
            "lon" to fix.longitude,
            "precisao" to if (fix.hasAccuracy()) fix.accuracy.toDouble() else 5000.0
        )

        // Either permission is enough to go on; with coarse only, GPS is left out below.
        val temFina = checkSelfPermission(
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val temGross = checkSelfPermission(
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        if (!temFina && !temGross) {
            result.success(mapOf("erro" to "sem_permissao"))
            return
        }

        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Só provedor que está LIGADO: sem isso getLastKnownLocation pode devolver a
        // posição em cache de uma sessão antiga e o requestLocationUpdates deixa o
        // callback esperando 25s à toa num aparelho com a localização desligada.
        val provedores = buildList {
            // For example, with only coarse permission and GPS on, the list is just the network
            // provider.
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                add(LocationManager.NETWORK_PROVIDER)
            if (temFina && lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                add(LocationManager.GPS_PROVIDER)
        }
        // Both providers off, or only GPS on without fine permission, ends here with desligada.
        if (provedores.isEmpty()) {
            result.success(mapOf("erro" to "desligada"))
            return
        }

        // Any SecurityException inside this block gets the same sem_permissao answer as the check
        // above.
        try {
            // Fix recente serve: não precisa ligar o GPS se já temos uma há poucos minutos.
            // A de menor "accuracy" vence, entre os provedores ligados.
            val recente = provedores.mapNotNull { lm.getLastKnownLocation(it) }
                .filter { System.currentTimeMillis() - it.time < 10 * 60 * 1000L }
                .minByOrNull { if (it.hasAccuracy()) it.accuracy else Float.MAX_VALUE }
            // For example, a network fix 3 minutes old with accuracy 40 beats a GPS fix 2 minutes
            // old without accuracy, since a missing accuracy sorts as Float.MAX_VALUE. A fix 12
            // minutes old is filtered out.
            if (recente != null) {
                result.success(mapa(recente))
                return
            }

            // A fix and the timeout can both fire, and result may be answered only once, so
            // resolvido blocks the second answer.
            var resolvido = false
            // The listener callbacks and the timeout both run on the main looper, so resolvido is
            // read and written on one thread only.
            val handler = Handler(Looper.getMainLooper())
            // Pedimos atualização em todos os provedores ligados: o primeiro fix
            // vence e a gente desinscreve de todos.
            lateinit var ouvinte: LocationListener

            // Removes the listener from all providers at once before answering. A failure to
            // remove it is ignored, so the answer still goes out.
            fun responder(payload: Any?) {
                if (resolvido) return
                resolvido = true
                try {
                    lm.removeUpdates(ouvinte)
                } catch (_: Exception) {
                }
                result.success(payload)
            }

            // ouvinte is assigned before any request, so responder can always unregister it.
            ouvinte = LocationListener { fix -> responder(mapa(fix)) }
            // A zero interval and zero distance ask for the first fix as soon as it is available.
            provedores.forEach { p ->
                lm.requestLocationUpdates(p, 0L, 0f, ouvinte, Looper.getMainLooper())
            }
            // The timeout is not cancelled when a fix arrives. It still runs after 25 seconds, but
            // responder returns at once because resolvido is set.
            handler.postDelayed({
                // Último recurso: o que tiver em cache (mesmo velho), ou desistir.
                val ultimo = provedores.mapNotNull { lm.getLastKnownLocation(it) }
                    .maxByOrNull { it.time }
                // For example, a cached fix from an hour ago still gives coordinates here, with
                // its own accuracy or 5000.0.
                val payload = ultimo?.let { mapa(it) }
                    ?: mapOf("erro" to "falhou")
                responder(payload)
            }, 25_000)
        } catch (_: SecurityException) {
            result.success(mapOf("erro" to "sem_permissao"))
        }
    }

    /**
     * Collects the shared text and the stream URIs, copies each readable file into
     * cache/compartilhado, and sends one share event with the file list and the text. Nothing is
     * sent when there is no URI and no non-blank text.
     */
    private fun receberCompartilhamento(intent: Intent) {
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        val uris = ArrayList<Uri>()
        if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            // SEND_MULTIPLE carries a list; the other action that reaches here is SEND, with at
            // most one stream.
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let { uris.addAll(it) }
        } else {
            intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { uris.add(it) }
        }
        if (uris.isEmpty() && (text == null || text.isBlank())) return

        // The content resolver calls in the thread use the application context.
        val ctx: Context = applicationContext
        // Copiar os arquivos pode levar segundos: faz fora do main thread pra não dar ANR.
        Thread {
            val dir = File(cacheDir, "compartilhado").apply { mkdirs() }
            val arquivos = ArrayList<Map<String, String>>()
            // Only the first ten URIs are copied; the rest are dropped without notice.
            uris.take(10).forEach { uri ->
                try {
                    // The MIME type falls back from the resolver to the intent's type, then to
                    // application/octet-stream.
                    val mime = ctx.contentResolver.getType(uri) ?: intent.type ?: "application/octet-stream"
                    var nome: String? = null
                    ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME),
                        null, null, null)?.use { c ->
                        if (c.moveToFirst()) nome = c.getString(0)
                    }
                    // For example, "Meu relatório (1).pdf" becomes "Meu_relat_rio__1_.pdf". Longer
                    // names keep their last 80 characters, so the extension survives.
                    val limpo = (nome ?: "arquivo").replace(
                        Regex("[^A-Za-z0-9._-]"), "_").takeLast(80)
                    // The millisecond prefix keeps files with the same cleaned name apart across
                    // shares.
                    val dest = File(dir, "${System.currentTimeMillis()}_$limpo")
                    ctx.contentResolver.openInputStream(uri)?.use { input ->
                        dest.outputStream().use { output -> input.copyTo(output) }
                    }
                    // An empty or unopened stream adds no entry. name gives the original display
                    // name when there was one.
                    if (dest.length() > 0) arquivos.add(mapOf(
                        "path" to dest.absolutePath, "mime" to mime, "name" to (nome ?: limpo)))
                } catch (_: Exception) { /* pula um arquivo problemático, não derruba o resto */ }
            }
            // Sent from the worker thread. text may be null when only files were shared, and files
            // may be empty when only text was.
            NativeState.dispatch(mapOf("type" to "share", "files" to arquivos, "text" to text))
        }.start()
    }

    /**
     * Sets up the channels and the call account before handling the launch intent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Notifier.ensureChannels(this)
        CallManager.registerAccount(this)
        handleIntent(intent)
    }

    /**
     * setIntent makes later getIntent calls return the new intent instead of the launch one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // The foreground flag is true only between onResume and onPause.
        NativeState.appInForeground = true
    }

    override fun onPause() {
        super.onPause()
        NativeState.appInForeground = false
    }

    /**
     * The screen stays on while a call is shown or Dart asked for it, and the flag clears only
     * when both are false.
     */
    private fun aplicarTelaAcesa() {
        if (telaAcesaChamada || telaAcesaFilmar)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * From API 27 it uses the activity methods, and on older levels the window flags. Either way
     * it also records the call's screen-on request.
     */
    private fun showOverLockScreen(enable: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(enable)
            setTurnScreenOn(enable)
        } else {
            @Suppress("DEPRECATION")
            if (enable)
                window.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            else
                window.clearFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
        }
        telaAcesaChamada = enable
        aplicarTelaAcesa()
    }

    /**
     * Each recognised action becomes one dispatched map; an intent with no action or with another
     * action is ignored.
     */
    private fun handleIntent(intent: Intent?) {
        val action = intent?.action ?: return
        when (action) {
            ACTION_OPEN_LEMBRETES ->
                NativeState.dispatch(mapOf("type" to "open_lembretes"))
            ACTION_OPEN_CONVERSATION -> {
                val conversationId = intent.getStringExtra("conversation_id")
                // Opening a conversation from a notification also clears that conversation's
                // notifications.
                conversationId?.let { Notifier.clearConversation(this, it) }
                NativeState.dispatch(mapOf("type" to "open_conversation", "conversation_id" to conversationId))
            }
            ACTION_OPEN_REEL -> NativeState.dispatch(
                mapOf("type" to "open_reel", "reel_id" to intent.getStringExtra("reel_id"))
            )
            ACTION_OPEN_CALLS ->
                NativeState.dispatch(mapOf("type" to "open_calls"))
            ACTION_OPEN_CALL ->
                NativeState.dispatch(
                    mapOf("type" to "open_call") + extrasMap(intent)
                )
            // Both actions show the activity over the lock screen; only ANSWER cancels the
            // incoming-call notification. The extras are added after type and action, so an extra
            // with either key replaces them. For example, INCOMING with extra k="7" sends type
            // call_action, action incoming_ui, k "7".
            ACTION_ANSWER, ACTION_INCOMING -> {
                val answered = action == ACTION_ANSWER
                showOverLockScreen(true)
                val actionName = if (answered) "answer" else "incoming_ui"
                if (answered) Notifier.cancelIncomingCall(this)
                NativeState.dispatch(
                    mapOf("type" to "call_action", "action" to actionName) + extrasMap(intent)
                )
            }
            // A VIEW intent without data sends nothing.
            Intent.ACTION_VIEW -> {
                val uri = intent.data
                if (uri != null) {
                    NativeState.dispatch(mapOf("type" to "deep_link", "url" to uri.toString()))
                }
            }
            Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE -> receberCompartilhamento(intent)
        }
    }

    /**
     * Each extra goes through toString, so numbers and booleans reach Dart as strings, and null
     * values stay null. LinkedHashMap keeps keySet order.
     */
    private fun extrasMap(intent: Intent): Map<String, String?> {
        val map = LinkedHashMap<String, String?>()
        intent.extras?.keySet()?.forEach { key ->
            map[key] = intent.extras?.get(key)?.toString()
        }
        return map
    }
}
