package com.soltedex.app.lembretes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Feito / Adiar, da notificação do alarme ou dos botões da AlarmeActivity. */
class RespostaReceiver : BroadcastReceiver() {

    override fun onReceive(c: Context, intent: Intent) {
        val acao = intent.getStringExtra("acao") ?: return
        responder(c, intent.getLongExtra("lembrete_id", 0L), acao)
    }

    companion object {
        /** Grava a resposta, para o alarme (o service fecha a tela) e, se adiado, marca a soneca. */
        fun responder(c: Context, lembreteId: Long, acao: String) {
            Store.registrarResposta(c, lembreteId, acao)
            c.stopService(Intent(c, AlarmeService::class.java))
            if (acao == "adiado") {
                val minutos = if (Store.um(c, lembreteId)?.acordar == true) 5 else 10
                Agendador.adiar(c, lembreteId, System.currentTimeMillis() + minutos * 60_000L)
            }
        }
    }
}
