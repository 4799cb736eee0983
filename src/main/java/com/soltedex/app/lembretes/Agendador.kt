package com.soltedex.app.lembretes

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * Um alarme do AlarmManager por lembrete, para o AlarmeReceiver, no próximo horário devido.
 * dias: bit 0 = segunda … bit 6 = domingo (DateTime.weekday − 1 do Dart); 0 = avulso, na data
 * ("yyyy-MM-dd") ou, sem data, no próximo hora. hora "HH:MM" e data valem no fuso do lembrete.
 */
object Agendador {

    fun podeExato(c: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) alarmes(c).canScheduleExactAlarms() else true

    fun agendar(c: Context, l: Lembrete) {
        val quando = if (l.dias == 0 && Store.tocou(c, l.id)) null else proximo(l, System.currentTimeMillis())
        if (quando == null) {
            alarmes(c).cancel(disparo(c, l.id, false))
            return
        }
        marcar(c, quando, disparo(c, l.id, false))
    }

    /** Soneca: um disparo a mais, sem mexer no horário regular. */
    fun adiar(c: Context, id: Long, quando: Long) = marcar(c, quando, disparo(c, id, true))

    fun cancelar(c: Context, id: Long) {
        alarmes(c).cancel(disparo(c, id, false))
        alarmes(c).cancel(disparo(c, id, true))
    }

    fun reagendarTodos(c: Context) {
        for (l in Store.todos(c)) agendar(c, l)
    }

    /** O próximo instante (ms) depois de [agora]; null quando nenhum é devido. */
    fun proximo(l: Lembrete, agora: Long): Long? {
        val fuso = try { ZoneId.of(l.fuso) } catch (_: Exception) { ZoneId.systemDefault() }
        val hora = try { LocalTime.parse(l.hora) } catch (_: Exception) { return null }
        if (l.dias == 0 && l.data != null) {
            val data = try { LocalDate.parse(l.data) } catch (_: Exception) { return null }
            return data.atTime(hora).atZone(fuso).toInstant().toEpochMilli().takeIf { it > agora }
        }
        val hoje = Instant.ofEpochMilli(agora).atZone(fuso).toLocalDate()
        for (d in 0L..7L) {
            val dia = hoje.plusDays(d)
            if (l.dias != 0 && (l.dias shr (dia.dayOfWeek.value - 1)) and 1 == 0) continue
            val t = dia.atTime(hora).atZone(fuso).toInstant().toEpochMilli()
            if (t > agora) return t
        }
        return null
    }

    private fun marcar(c: Context, quando: Long, pi: PendingIntent) {
        val am = alarmes(c)
        if (podeExato(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quando, pi)
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quando, pi)
    }

    private fun disparo(c: Context, id: Long, adiado: Boolean): PendingIntent {
        // A soneca usa outra ação: é outro PendingIntent e não substitui o regular.
        val intent = Intent(c, AlarmeReceiver::class.java)
            .setAction(if (adiado) "com.soltedex.app.LEMBRETE_ADIADO" else "com.soltedex.app.LEMBRETE")
            .putExtra("lembrete_id", id)
            .putExtra("adiado", adiado)
        return PendingIntent.getBroadcast(
            c, id.toInt(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun alarmes(c: Context) = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
}
