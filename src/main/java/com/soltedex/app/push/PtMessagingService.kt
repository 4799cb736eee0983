package com.soltedex.app.push

import android.content.Context
import android.telecom.DisconnectCause
import android.util.Log
import com.google.firebase.messaging.RemoteMessage
import com.soltedex.app.CallInfo
import com.soltedex.app.NativeState
import com.soltedex.app.Notifier
import com.soltedex.app.call.CallManager
import com.soltedex.app.lembretes.LembretesPush
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingService

/**
 * Recebe push de mensagem/ligacao/aviso/seguranca/lembrete e trata direto aqui,
 * sem repassar ao plugin do FCM.
 *
 * Tambem processa `call_end` e `missed_call` parando o toque via [CallManager].
 */
class PtMessagingService : FlutterFirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        Log.d("PtPush", "push ${data["kind"]}")
        try {
            val ctx = applicationContext
            // Only the kinds listed here are handled. A missing or unknown kind does nothing
            // inside this try, but still reaches the dispatch checks below.
            when (data["kind"]) {
                // Cancelamento de chamada: para o toque desse call_id.
                "call_end" -> {
                    val callId = data["call_id"]
                    // Ignora quando a chamada foi atendida neste aparelho e o
                    // activeCallId bate com o callId.
                    if (callId != null &&
                        !(CallManager.answeredHere && CallManager.activeCallId == callId)
                    ) {
                        CallManager.stopRinging(ctx, callId)
                    }
                }
                // Chamada perdida. Antes de mostrar a notif, para qualquer toque
                // ainda ativo pra esse call_id.
                "missed_call" -> {
                    data["call_id"]?.let { callId ->
                        CallManager.stopRinging(ctx, callId, DisconnectCause.MISSED)
                    }
                    // The missed-call notification is shown even when call_id is absent, in which
                    // case no ringing is stopped.
                    Notifier.showMissedCall(ctx, data)
                }
                "call" -> {
                    // In TV mode, incoming call pushes are dropped. A null result from
                    // CallInfo.from also means nothing rings.
                    if (!NativeState.modoTv(ctx)) {
                        CallInfo.from(data)?.let { CallManager.onIncomingPush(ctx, it) }
                    }
                }
                "msg" -> Notifier.showMessage(ctx, data)
                "aviso" -> Notifier.showAviso(ctx, data)
                "security" -> Notifier.showSecurity(ctx, data)
                // Atualizacao de lembrete, tratada por LembretesPush. Sem notificacao aqui.
                "lembrete" -> LembretesPush.INSTANCE.tratar(ctx, data)
            }
        } catch (e: Exception) {
            // Any handler failure is only logged, so the Dart dispatches below still run.
            Log.e("PtPush", "falha ao tratar push", e)
        }
        // This runs outside the try, so Dart hears about the message even if the notification
        // failed. conversation_id may be null here.
        if (data["kind"] == "msg") {
            NativeState.dispatch(mapOf("type" to "push_msg", "conversation_id" to data["conversation_id"]), false)
        }
        // Push de lembretes: avisa o Dart que os lembretes mudaram.
        if (data["kind"] == "lembrete") {
            NativeState.dispatch(mapOf("type" to "lembretes_mudaram"), false)
        }
    }
}
