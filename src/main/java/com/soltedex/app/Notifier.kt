package com.soltedex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat

import com.soltedex.app.call.CallActionReceiver

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Constrói e exibe as notificações do app: mensagens agrupadas por
 * conversa, chamadas de voz, avisos de vídeos/lives e segurança da conta.
 */
object Notifier {

    const val CALL_NOTIFICATION_ID = 7000
    const val ONGOING_NOTIFICATION_ID = 7001

    // Momento do último toque no app (debounce de mensagens em sequência).
    private var ultimoTom = 0L

    /**
     * Toca o som curto de mensagem do app.
     * Respeita modo silencioso/vibrar. Debounce de ~1,5s.
     */
    fun playInAppTone(ctx: Context) {
        val agora = System.currentTimeMillis()
        if (agora - ultimoTom < 1500) return
        // The timestamp is updated before the ringer mode is checked, so silent and vibrate calls
        // also restart the 1.5 s window. The first call always passes, since the initial value is
        // 0.
        ultimoTom = agora
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        when (am.ringerMode) {
            AudioManager.RINGER_MODE_NORMAL -> {
                try {
                    // android.resource URI pointing to the raw resource bundled in the app.
                    val uri = Uri.parse("android.resource://${ctx.packageName}/${R.raw.soltedex_msg}")
                    // getRingtone can return null for an unplayable URI, and then nothing plays.
                    val tom = RingtoneManager.getRingtone(ctx, uri) ?: return
                    tom.audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    tom.play()
                } catch (e: Exception) { /* falha ao tocar é ignorada */ }
            }
            AudioManager.RINGER_MODE_VIBRATE -> {
                try {
                    // VibratorManager só existe a partir da API 31; antes
                    // usa o serviço antigo.
                    @Suppress("DEPRECATION")
                    val vib = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        ctx.getSystemService(VibratorManager::class.java).defaultVibrator
                    } else {
                        ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    }
                    // VibrationEffect exists from API 26. Older versions use the plain millisecond
                    // overload with the same 120 ms.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vib.vibrate(VibrationEffect.createOneShot(120, VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        @Suppress("DEPRECATION")
                        vib.vibrate(120)
                    }
                } catch (e: Exception) { /* vibração é opcional */ }
            }
            else -> { /* silencioso: sem som */ }
        }
    }

    /** Recorta o avatar num círculo. */
    private fun circle(src: Bitmap): Bitmap {
        val size = minOf(src.width, src.height)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(out)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // The circle is drawn first so that SRC_IN then keeps bitmap pixels only where the circle
        // is opaque. Swapping the order loses the mask.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, p)
        p.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // Center square crop. For example, 200x100 gives size 100 and source rect (50,0,150,100).
        val src2 = Rect((src.width - size) / 2, (src.height - size) / 2, (src.width + size) / 2, (src.height + size) / 2)
        canvas.drawBitmap(src, src2, Rect(0, 0, size, size), p)
        return out
    }

    /** Avatar pode ser null/404 — nesse caso devolve null. */
    fun loadAvatar(url: String?): Bitmap? {
        if (url.isNullOrBlank()) return null
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            // Each timeout is 2 s, so a slow avatar server can delay the caller by about 4 s at
            // most before falling back to no avatar.
            conn.connectTimeout = 2000
            conn.readTimeout = 2000
            // An HTTP error makes getInputStream throw and is caught. A body that is not an image
            // decodes to null. Both give a null avatar.
            conn.inputStream.use { BitmapFactory.decodeStream(it)?.let(::circle) }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * FLAG_IMMUTABLE is required when targeting API 31 or later. FLAG_UPDATE_CURRENT reuses a
     * matching PendingIntent (same request code and intent, ignoring extras) and replaces its
     * extras with the newest ones.
     */
    private fun piFlags(): Int =
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

    /** Abre o app direto numa ação específica, via Intent -> MainActivity. */
    fun openAppIntent(ctx: Context, action: String, extras: Map<String, String?> = emptyMap(),
                      requestCode: Int = 0): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java).apply {
            this.action = action
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            for ((k, v) in extras) if (v != null) putExtra(k, v)
        }
        return PendingIntent.getActivity(ctx, requestCode, intent, piFlags())
    }

    // ------------------------------------------------------------------
    // Canais
    // ------------------------------------------------------------------

    /** Os canais do app. */
    const val CH_MSGS = "msgs_v1"
    const val CH_GROUPS = "groups_v1"
    const val CH_AVISOS = "videos_lives_v1"
    const val CH_CALLS = "calls_in_v1"
    const val CH_ONGOING = "calls_ongoing_v1"
    const val CH_MISSED = "calls_missed_v1"
    const val CH_SECURITY = "security_v1"

    // Chave que empilha as notificações de conversa num grupo só.
    private const val GROUP_KEY = "soltedex_conversas"

    fun ensureChannels(ctx: Context) {
        // Channels exist only from API 26. Once a channel ID exists on a device, later calls here
        // cannot change its sound, vibration or importance, so changing those settings needs a new
        // ID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java)

        // Grupos lógicos: os canais de mensagem e de chamada ficam
        // agrupados nas configurações de notificação do Android.
        nm.createNotificationChannelGroup(NotificationChannelGroup("g_msgs", "Mensagens"))
        nm.createNotificationChannelGroup(NotificationChannelGroup("g_calls", "Chamadas"))

        // Som próprio do app para mensagens.
        val msgSound = Uri.parse("android.resource://${ctx.packageName}/${R.raw.soltedex_msg}")
        val msgAudio = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // Particular: alta importancia (banner na tela + som + vibracao).
        val msgs = NotificationChannel(CH_MSGS, "Conversas particulares", NotificationManager.IMPORTANCE_HIGH).apply {
            group = "g_msgs"
            description = "Novas mensagens das suas conversas"
            setSound(msgSound, msgAudio)
            enableVibration(true)
            setShowBadge(true)
            // Na tela de bloqueio o conteúdo fica oculto.
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        nm.createNotificationChannel(msgs)

        // Grupo: mesma importância alta das conversas particulares.
        val groups = NotificationChannel(CH_GROUPS, "Grupos", NotificationManager.IMPORTANCE_HIGH).apply {
            group = "g_msgs"
            description = "Mensagens de grupos"
            setSound(msgSound, msgAudio)
            enableVibration(true)
            setShowBadge(true)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        nm.createNotificationChannel(groups)

        // Chamada recebida: canal de toque, com o ringtone padrão do
        // aparelho. Abre via fullScreenIntent.
        val ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val ringAudio = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val calls = NotificationChannel(CH_CALLS, "Chamadas recebidas", NotificationManager.IMPORTANCE_HIGH).apply {
            group = "g_calls"
            description = "Toca quando alguém liga para você"
            setSound(ringUri, ringAudio)
            // Vibração pulsando estilo chamada (liga/desliga repetido).
            enableVibration(true)
            // The pattern is 0 ms delay, then on 800, off 600, on 800, off 600.
            vibrationPattern = longArrayOf(0, 800, 600, 800, 600)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(calls)

        // Chamada em andamento: baixa importância, sem som nem vibração.
        val ongoing = NotificationChannel(CH_ONGOING, "Chamada em andamento", NotificationManager.IMPORTANCE_LOW).apply {
            group = "g_calls"
            // A null sound leaves the channel silent.
            setSound(null, null)
            enableVibration(false)
        }
        nm.createNotificationChannel(ongoing)

        // Chamada perdida: avisa quando o chamador cancelou/não atendeu.
        val missed = NotificationChannel(CH_MISSED, "Chamadas perdidas", NotificationManager.IMPORTANCE_DEFAULT).apply {
            group = "g_calls"
        }
        nm.createNotificationChannel(missed)

        // Segurança da conta: alta importância pra não passar batido.
        val sec = NotificationChannel(CH_SECURITY, "Segurança da conta", NotificationManager.IMPORTANCE_HIGH)
        nm.createNotificationChannel(sec)

        // Vídeo novo/live de quem a pessoa segue com o sininho ligado:
        // importância padrão, conteúdo oculto na tela de bloqueio.
        val avisos = NotificationChannel(CH_AVISOS, "Vídeos e lives", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Vídeos novos e lives de quem você segue com o 🔔 ligado"
            setShowBadge(true)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        nm.createNotificationChannel(avisos)
    }

    // ------------------------------------------------------------------
    // Chamada recebida
    // ------------------------------------------------------------------

    fun showIncomingCall(ctx: Context, call: CallInfo) {
        val avatar = loadAvatar(call.callerAvatar)
        try {
            // A SecurityException from notify is swallowed, so incoming-call handling continues
            // without the notification.
            NotificationManagerCompat.from(ctx).notify(CALL_NOTIFICATION_ID, buildIncomingCall(ctx, call, avatar))
        } catch (e: SecurityException) {
        }
    }

    fun buildIncomingCall(ctx: Context, call: CallInfo, avatar: Bitmap?): Notification {
        // The channel must exist before the notification is built for it on API 26 and later.
        ensureChannels(ctx)
        val person = Person.Builder()
            .setName(call.callerName)
            .setIcon(if (avatar != null) IconCompat.createWithBitmap(avatar) else null)
            .setImportant(true)
            .build()

        val extras = call.toExtras()
        val answer = openAppIntent(ctx, MainActivity.ACTION_ANSWER, extras, requestCode = 1)
        val fullScreen = openAppIntent(ctx, MainActivity.ACTION_INCOMING, extras, requestCode = 2)
        val decline = Intent(ctx, CallActionReceiver::class.java)
            .setAction(CallActionReceiver.ACTION_DECLINE)
            .apply { for ((k, v) in extras) putExtra(k, v) }
        // Request codes 1–5 keep the call PendingIntents apart. Code 3 is a broadcast to
        // CallActionReceiver, not to MainActivity.
        val declinePi = PendingIntent.getBroadcast(ctx, 3, decline, piFlags())

        return NotificationCompat.Builder(ctx, CH_CALLS)
            .setSmallIcon(R.drawable.ic_stat_soltedex).setColor(0xFFC8102E.toInt())
            .setContentTitle(call.callerName)
            .setContentText("Chamada de voz do PT Shat")
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(person, declinePi, answer)
            )
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            // Pública: a chamada aparece completa na tela de bloqueio.
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setFullScreenIntent(fullScreen, true)
            .setContentIntent(fullScreen)
            .setTimeoutAfter(call.ringTimeoutSec * 1000L)
            .apply { if (avatar != null) setLargeIcon(avatar) }
            .build()
            .apply {
                // Repete o toque até a pessoa atender ou recusar.
                flags = flags or Notification.FLAG_INSISTENT
            }
    }

    /** Remove a notificação de chamada recebida. */
    fun cancelIncomingCall(ctx: Context) {
        NotificationManagerCompat.from(ctx).cancel(CALL_NOTIFICATION_ID)
    }

    fun buildOngoingCall(
        ctx: Context,
        callId: String,
        peerName: String,
        connected: Boolean,
    ): Notification {
        ensureChannels(ctx)
        val person = Person.Builder().setName(peerName).build()
        val hangUp = PendingIntent.getBroadcast(
            ctx, 4,
            Intent(ctx, CallActionReceiver::class.java)
                .setAction(CallActionReceiver.ACTION_HANGUP)
                .putExtra("call_id", callId),
            piFlags(),
        )
        val open = openAppIntent(ctx, MainActivity.ACTION_OPEN_CALL, mapOf("call_id" to callId), requestCode = 5)
        return NotificationCompat.Builder(ctx, CH_ONGOING)
            .setSmallIcon(R.drawable.ic_stat_soltedex).setColor(0xFFC8102E.toInt())
            .setContentTitle(peerName)
            .setContentText(if (connected) "Chamada de voz em andamento" else "Chamando…")
            .setStyle(NotificationCompat.CallStyle.forOngoingCall(person, hangUp))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setUsesChronometer(connected)
            .setContentIntent(open)
            .build()
    }

    // ------------------------------------------------------------------
    // Mensagens
    // ------------------------------------------------------------------

    /** Apaga o histórico salvo de todas as conversas e some com as notificações. */
    fun clearAllMessages(ctx: Context) {
        val prefs = NativeState.prefs(ctx)
        val editor = prefs.edit()
        // Only "hist_" keys are removed, matching the keys showMessage writes. Other preferences
        // stay.
        prefs.all.keys.filter { it.startsWith("hist_") }.forEach { editor.remove(it) }
        editor.apply()
        // cancelAll removes every notification of the app, including call notifications.
        NotificationManagerCompat.from(ctx).cancelAll()
    }

    /** Some com a notificação de uma conversa e apaga o histórico salvo dela. */
    fun clearConversation(ctx: Context, conversationId: String) {
        // Must match the ID used in showMessage's notify, and the "hist_" key written there.
        NotificationManagerCompat.from(ctx).cancel(conversationId.hashCode())
        NativeState.prefs(ctx).edit().remove("hist_$conversationId").apply()
    }

    /**
     * Notificação de mensagem, uma por conversa, com as últimas mensagens
     * guardadas nas preferências e um resumo que empilha as conversas.
     */
    @Throws(JSONException::class)
    fun showMessage(ctx: Context, data: Map<String, String>) {
        val convId = data["conversation_id"] ?: return
        // App em primeiro plano: não mostra notificação de sistema.
        if (NativeState.appInForeground && NativeState.openConversationId == convId) return
        // Any foreground state suppresses the notification, whichever conversation is open.
        if (NativeState.appInForeground) return
        ensureChannels(ctx)
        val isGroup = data["conv_type"] == "group"
        // A blank or missing sender falls back to the title, then to "PT Shat".
        val sender = data["sender"]?.takeIf { !it.isBlank() } ?: data["title"] ?: "PT Shat"
        var text = data["body"].orEmpty()
        if (isGroup) {
            // Em grupo tira o prefixo "Nome: " do corpo; o remetente aparece à parte.
            val prefix = "$sender: "
            // For example, sender "S" with body "S: oi" leaves "oi". A body without that exact
            // prefix is kept as is.
            if (text.startsWith(prefix)) text = text.substring(prefix.length)
        }

        // Histórico curto da conversa (até 7 mensagens, sem repetir id).
        val prefs = NativeState.prefs(ctx)
        val key = "hist_$convId"
        val hist = try {
            // A missing key yields "[]". Stored text that fails to parse restarts the history
            // empty instead of throwing.
            JSONArray(prefs.getString(key, "[]"))
        } catch (e: Exception) {
            JSONArray()
        }
        val msgId = data["message_id"]
        var duplicate = false
        for (i in 0 until hist.length()) {
            // A redelivered message_id is not stored twice, but the notification is still
            // reposted. A message without message_id never matches and is always appended.
            if (hist.getJSONObject(i).optString("id") == msgId) duplicate = true
        }
        if (!duplicate) {
            hist.put(
                JSONObject().put("id", msgId).put("s", sender).put("t", text)
                    .put("ts", System.currentTimeMillis())
            )
        }
        // Keeps the newest 7 by dropping from the front. For example, 8 stored entries drop index
        // 0 and leave 7.
        while (hist.length() > 7) hist.remove(0)
        // History is saved before the permission and enabled checks, so it keeps growing even when
        // nothing is shown.
        prefs.edit().putString(key, hist.toString()).apply()

        val me = Person.Builder().setName("Você").build()
        val style = NotificationCompat.MessagingStyle(me)
        if (isGroup) {
            style.conversationTitle = data["title"]
            style.isGroupConversation = true
        }
        for (i in 0 until hist.length()) {
            val item = hist.getJSONObject(i)
            val who = Person.Builder()
                .setName(item.optString("s"))
                .setKey(item.optString("s"))
                .build()
            style.addMessage(NotificationCompat.MessagingStyle.Message(item.optString("t"), item.optLong("ts"), who))
        }

        val open = openAppIntent(
            ctx, MainActivity.ACTION_OPEN_CONVERSATION, mapOf("conversation_id" to convId),
            requestCode = convId.hashCode(),
        )
        val n = NotificationCompat.Builder(ctx, if (isGroup) CH_GROUPS else CH_MSGS)
            .setSmallIcon(R.drawable.ic_stat_soltedex).setColor(0xFFC8102E.toInt())
            .setStyle(style)
            .setContentIntent(open)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setGroup(GROUP_KEY)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            // Na tela de bloqueio mostra só um aviso genérico.
            .setPublicVersion(
                NotificationCompat.Builder(ctx, CH_MSGS)
                    .setSmallIcon(R.drawable.ic_stat_soltedex)
                    .setContentTitle("PT Shat")
                    .setContentText("Nova mensagem")
                    .build(),
            )
            .setNumber(hist.length())
            .build()
        val nm = NotificationManagerCompat.from(ctx)
        // With notifications disabled the history is already updated, but neither the conversation
        // nor the summary is posted.
        if (!nm.areNotificationsEnabled()) return
        try {
            // The ID must stay convId.hashCode(), because clearConversation cancels by that same
            // value.
            nm.notify(convId.hashCode(), n)
            // Resumo do grupo: junta as conversas numa pilha só, sem tocar de novo.
            val summary = NotificationCompat.Builder(ctx, CH_MSGS)
                .setSmallIcon(R.drawable.ic_stat_soltedex).setColor(0xFFC8102E.toInt())
                .setStyle(NotificationCompat.InboxStyle().setSummaryText("Novas mensagens"))
                .setGroup(GROUP_KEY)
                .setGroupSummary(true)
                .setAutoCancel(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setContentIntent(openAppIntent(ctx, Intent.ACTION_MAIN))
                .build()
            // The summary has one fixed ID, so each new message replaces it rather than adding
            // another.
            nm.notify(GROUP_KEY.hashCode(), summary)
        } catch (e: SecurityException) { /* sem permissão */ }
    }

    /**
     * Aviso de vídeo novo/live de quem a pessoa segue com o sininho ligado.
     *
     * Uma notificação por canal ("c:id"), senão por pessoa ("a:pessoa_id"),
     * senão por vídeo ("r:reel"): o aviso novo substitui o anterior da
     * mesma chave. Na tela de bloqueio aparece só a versão pública
     * genérica ("Uma live começou"/"Vídeo novo").
     */
    fun showAviso(ctx: Context, data: Map<String, String>) {
        val reelId = data["reel_id"] ?: return
        // Com o app em primeiro plano não mostra notificação de sistema.
        if (NativeState.appInForeground) return
        ensureChannels(ctx)
        val canal = data["canal_id"]
        // The key is chosen by priority: canal_id, then pessoa_id, then reel_id. For example,
        // canal_id "5" gives key "c:5" and ID "aviso:c:5".hashCode(), replacing the earlier aviso
        // with that key.
        val sub = if (canal != null) "c:$canal"
            else (data["pessoa_id"]?.let { "a:$it" } ?: "r:$reelId")
        val notifId = "aviso:$sub".hashCode()
        val body = data["body"].orEmpty()
        val builder = NotificationCompat.Builder(ctx, CH_AVISOS)
            .setSmallIcon(R.drawable.ic_stat_soltedex).setColor(0xFFC8102E.toInt())
            .setContentTitle(data["title"] ?: "PT Shat")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            // Na tela de bloqueio mostra só o texto genérico.
            .setPublicVersion(
                NotificationCompat.Builder(ctx, CH_AVISOS)
                    .setSmallIcon(R.drawable.ic_stat_soltedex)
                    .setContentTitle("PT Shat")
                    .setContentText(if (data["tipo"] == "ao_vivo") "Uma live começou" else "Vídeo novo")
                    .build(),
            )
        // Abre o vídeo direto.
        builder.setContentIntent(
            openAppIntent(ctx, MainActivity.ACTION_OPEN_REEL, mapOf("reel_id" to reelId), requestCode = notifId),
        )
        val n = builder.build()
        val nm = NotificationManagerCompat.from(ctx)
        if (!nm.areNotificationsEnabled()) return
        try { nm.notify(notifId, n) } catch (e: SecurityException) { /* sem permissão */ }
    }

    // ------------------------------------------------------------------
    // Chamada perdida
    // ------------------------------------------------------------------

    fun showMissedCall(ctx: Context, data: Map<String, String>) {
        ensureChannels(ctx)
        val callerName = data["caller_name"] ?: "Alguém"
        val builder = NotificationCompat.Builder(ctx, CH_MISSED)
            .setSmallIcon(R.drawable.ic_stat_soltedex).setColor(0xFFC8102E.toInt())
            .setContentTitle("Chamada perdida")
            .setContentText("Chamada de voz de $callerName")
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(ctx, MainActivity.ACTION_OPEN_CALLS, emptyMap(), 6))
        val n = builder.build()
        try {
            // Each call_id gets its own slot. Without call_id, every such notice shares the ID
            // "missed".hashCode() and replaces the previous one.
            NotificationManagerCompat.from(ctx).notify(("missed${data["call_id"].orEmpty()}").hashCode(), n)
        } catch (e: SecurityException) {
        }
    }

    // ------------------------------------------------------------------
    // Segurança da conta
    // ------------------------------------------------------------------

    fun showSecurity(ctx: Context, data: Map<String, String>) {
        ensureChannels(ctx)
        val builder = NotificationCompat.Builder(ctx, CH_SECURITY)
            .setSmallIcon(R.drawable.ic_stat_soltedex)
            .setContentTitle(data["title"] ?: "PT Shat")
            .setContentText(data["body"].orEmpty())
            .setStyle(NotificationCompat.BigTextStyle().bigText(data["body"].orEmpty()))
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(ctx, Intent.ACTION_MAIN, requestCode = 8))
        val n = builder.build()
        try {
            // Fixed ID, so a new security notice replaces the previous one instead of stacking.
            NotificationManagerCompat.from(ctx).notify(9000, n)
        } catch (e: SecurityException) {
        }
    }
}
