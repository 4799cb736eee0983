package com.soltedex.app.call

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import com.soltedex.app.CallInfo
import com.soltedex.app.NativeState
import com.soltedex.app.Notifier
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Estado das chamadas do processo: a que toca (pelo Telecom em modo self-managed ou pela
 * notificação), a em andamento e o service da chamada em andamento.
 */
object CallManager {

    private const val TAG = "PtCall"
    private const val ACCOUNT_ID = "soltedex_voz"

    // Chamada tocando agora; null quando nenhuma toca.
    @Volatile var ringing: CallInfo? = null

    // Conexão do Telecom da chamada que toca (PtConnectionService a entrega).
    @Volatile var connection: PtConnection? = null

    // Chamada em andamento e se foi atendida neste aparelho (o push call_end lê os dois).
    @Volatile var activeCallId: String? = null
    @Volatile var answeredHere: Boolean = false

    private val handler by lazy { Handler(Looper.getMainLooper()) }

    // Em Kotlin o nome Companion aponta a classe aninhada, não o campo estático: uma instância serve.
    private val servico = CallForegroundService.Companion()

    private fun accountHandle(ctx: Context) =
        PhoneAccountHandle(ComponentName(ctx, PtConnectionService::class.java), ACCOUNT_ID)

    /** Registra a conta self-managed: o app mostra a própria tela de chamada. */
    fun registerAccount(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val account = PhoneAccount.builder(accountHandle(ctx), "PT Shat")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .build()
            ctx.getSystemService(TelecomManager::class.java).registerPhoneAccount(account)
        } catch (e: Exception) {
            Log.w(TAG, "registerAccount: ${e.message}")
        }
    }

    /** Push de chamada: toca pelo Telecom; sem ele, ou se ele recusar, pela notificação. */
    fun onIncomingPush(ctx: Context, info: CallInfo) {
        val app = ctx.applicationContext
        ringing = info
        // Passado o tempo de toque (contado de quando a chamada foi criada), para como perdida.
        val restante = info.createdAtMs + info.ringTimeoutSec * 1000L - System.currentTimeMillis()
        handler.postDelayed({ stopRinging(app, info.callId, DisconnectCause.MISSED) }, maxOf(0L, restante))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val extras = Bundle()
                for ((k, v) in info.toExtras()) extras.putString(k, v)
                app.getSystemService(TelecomManager::class.java).addNewIncomingCall(
                    accountHandle(app),
                    Bundle().apply { putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, extras) },
                )
                return
            } catch (e: Exception) {
                Log.w(TAG, "Telecom recusou a chamada: ${e.message}")
            }
        }
        showIncomingUi(app)
    }

    /** Notificação da chamada que toca; fora da main thread, pois baixa o avatar. */
    fun showIncomingUi(ctx: Context) {
        val info = ringing ?: return
        val app = ctx.applicationContext
        Thread { Notifier.showIncomingCall(app, info) }.start()
    }

    /** Para o toque da chamada [callId], se é ela que toca. */
    fun stopRinging(ctx: Context, callId: String, cause: Int = DisconnectCause.REMOTE) {
        if (ringing?.callId != callId) return
        ringing = null
        Notifier.cancelIncomingCall(ctx)
        encerrarConexao(cause)
    }

    /** Recusa: para o toque e avisa o servidor, sem travar quem chamou. */
    fun declineInBackground(ctx: Context, callId: String, declineToken: String?) {
        stopRinging(ctx, callId, DisconnectCause.REJECTED)
        val base = NativeState.apiBase(ctx)
        if (base.isNullOrBlank() || declineToken.isNullOrBlank()) return
        Thread {
            try {
                val conn = URL("${base.trimEnd('/')}/calls/${Uri.encode(callId)}/decline")
                    .openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.outputStream.use {
                    it.write(JSONObject().put("decline_token", declineToken).toString().toByteArray())
                }
                Log.d(TAG, "decline: HTTP ${conn.responseCode}")
                conn.disconnect()
            } catch (e: Exception) {
                Log.w(TAG, "decline falhou: ${e.message}")
            }
        }.start()
    }

    fun onOutgoing(ctx: Context, callId: String, name: String) {
        activeCallId = callId
        answeredHere = false
        servico.start(ctx, callId, name, false)
    }

    fun onAnswered(ctx: Context, callId: String, name: String) {
        activeCallId = callId
        answeredHere = true
        ringing = null
        Notifier.cancelIncomingCall(ctx)
        connection?.setActive()
        servico.start(ctx, callId, name, false)
    }

    fun onConnected(ctx: Context, callId: String, name: String) {
        activeCallId = callId
        servico.start(ctx, callId, name, true)
    }

    fun onEnded(ctx: Context, callId: String) {
        servico.stop(ctx)
        Notifier.cancelIncomingCall(ctx)
        encerrarConexao(DisconnectCause.LOCAL)
        ringing = null
        activeCallId = null
        answeredHere = false
    }

    private fun encerrarConexao(cause: Int) {
        val conn = connection ?: return
        connection = null
        conn.setDisconnected(DisconnectCause(cause))
        conn.destroy()
    }
}
