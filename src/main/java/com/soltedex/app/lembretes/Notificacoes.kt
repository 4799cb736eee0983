/*
 * Builds the app's reminder notifications on one high-importance channel that is created on
 * demand. convite() and feito() post through mostrar(), using ids hashed from a prefix plus a key.
 * Posting again for the same reminder or key therefore replaces the earlier notification.
 * tocando() only builds the ringing-alarm notification and returns it to the caller without
 * posting it. That notification has a full-screen intent to AlarmeActivity and two broadcast
 * actions to RespostaReceiver. Every PendingIntent here is immutable and uses FLAG_UPDATE_CURRENT,
 * so reusing a request code refreshes the extras of the existing one.
 */
package com.soltedex.app.lembretes

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.soltedex.app.MainActivity
import com.soltedex.app.R

object Notificacoes {

    private const val CANAL = "lembretes"

    /**
     * Does nothing below API 26 or when the channel already exists. Once a channel is created,
     * Android does not let the app change its importance or sound.
     */
    fun canal(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CANAL) != null) return
        nm.createNotificationChannel(
            NotificationChannel(CANAL, "Lembretes", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Lembretes com música e voz"
                // The channel itself is silent, so none of these notifications plays a system
                // sound.
                setSound(null, null)
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            }
        )
    }

    private fun mostrar(
        ctx: Context, id: Int, titulo: String, texto: String,
        url: String? = null,
    ) {
        // Called before every build so the channel exists on API 26+ even if nothing created it
        // earlier.
        canal(ctx)
        // toque: tem link https (cápsula) → abre o share-sheet do sistema com a mensagem de
        // entrega pronta. Do contrário, abre o próprio app.
        val toque: Intent = if (url != null && url.startsWith("https://")) {
            Intent.createChooser(
                Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "⏳ Preparei uma cápsula do tempo pra você 💌 Abre com som 🔊 $url"),
                "Entregar a cápsula",
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } else {
            Intent(ctx, MainActivity::class.java)
                .setAction(MainActivity.ACTION_OPEN_LEMBRETES)
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The notification id doubles as the request code, so each notification keeps its own
        // PendingIntent.
        val abrir = PendingIntent.getActivity(ctx, id, toque, flags)
        val notif = NotificationCompat.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.ic_stat_soltedex)
            .setColor(0xFFC8102E.toInt())
            .setContentTitle(titulo)
            .setContentText(texto)
            .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
            .setContentIntent(abrir)
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(ctx).notify(id, notif)
        } catch (_: SecurityException) {
            // permissão de notificação negada
        }
    }

    fun convite(ctx: Context, l: Lembrete) {
        // For example, reminder 42 gives "convite42".hashCode(). The prefix keeps the invite apart
        // from any "feito" notification with the same key.
        val id = ("convite" + l.id).hashCode()
        mostrar(
            ctx, id,
            "${l.criador ?: "Alguém"} quer te lembrar",
            "${l.texto}\nToque para aceitar ou recusar.",
        )
    }

    /** Notificação comum (não é a do alarme). */
    fun feito(ctx: Context, titulo: String, texto: String, idChave: String, url: String? = null) {
        // Repeated calls with the same idChave update one notification instead of stacking new
        // ones.
        mostrar(ctx, ("feito" + idChave).hashCode(), titulo, texto, url = url)
    }

    /** Notificação do alarme tocando, com tela cheia e ações de resposta. */
    fun tocando(ctx: Context, l: Lembrete): Notification {
        canal(ctx)
        // AlarmeActivity receives only the reminder id and must look up the rest itself.
        val tela = Intent(ctx, AlarmeActivity::class.java)
            .putExtra("lembrete_id", l.id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The Long id is cut down to an Int to serve as the request code for the full-screen
        // intent.
        val full = PendingIntent.getActivity(ctx, l.id.toInt(), tela, flags)

        val b = NotificationCompat.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.ic_stat_soltedex)
            .setColor(0xFFC8102E.toInt())
            .setContentTitle(l.titulo())
            .setContentText(l.texto)
            .setStyle(NotificationCompat.BigTextStyle().bigText(l.texto))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setFullScreenIntent(full, true)      // acende a tela com a notificação
            .setContentIntent(full)
            .setOngoing(true)                      // não some deslizando
            .addAction(0, if (l.acordar) "Acordei" else "Feito", acao(ctx, l.id, "feito"))
            .addAction(
                0,
                if (l.acordar) "Soneca 5 min" else "Lembrar em 10 min",
                acao(ctx, l.id, "adiado"),
            )
        // Nothing is posted here; the caller is responsible for showing the returned notification.
        return b.build()
    }

    private fun acao(ctx: Context, lembreteId: Long, acao: String): PendingIntent {
        val intent = Intent(ctx, RespostaReceiver::class.java)
            .putExtra("lembrete_id", lembreteId)
            .putExtra("acao", acao)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The action length keeps the two buttons apart. For example, reminder 7 gives 7*10+5 = 75
        // for "feito" and 7*10+6 = 76 for "adiado", so neither button overwrites the other's
        // extras.
        return PendingIntent.getBroadcast(ctx, (lembreteId * 10 + acao.length).toInt(), intent, flags)
    }
}
