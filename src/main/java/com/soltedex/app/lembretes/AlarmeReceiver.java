package com.soltedex.app.lembretes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class AlarmeReceiver extends BroadcastReceiver {

    /** Chegou o horário: marca o avulso como tocado, agenda o próximo e
     *  sobe o service do alarme. */
    @Override
    public void onReceive(Context ctx, Intent it) {
        // With a missing extra or an unknown id, nothing is marked, scheduled or started.
        long id = it.getLongExtra("lembrete_id", 0);
        Store s = Store.INSTANCE;
        Lembrete l = s.um(ctx, id);
        if (l == null) {
            return;
        }
        // lembrete sem dias de repetição: já marca como tocado
        if (l.getDias() == 0) {
            s.marcarTocou(ctx, l);
        }

        // Snoozed firings do not reschedule. This runs before the situacao check, so inactive
        // reminders still get their next time scheduled.
        if (!it.getBooleanExtra("adiado", false)) {
            Agendador.INSTANCE.agendar(ctx, l);
        }

        // Inativo: nada abre nem toca.
        if (!"ativo".equals(l.getSituacao())) {
            return;
        }

        Intent svc = new Intent(ctx, AlarmeService.class).putExtra("lembrete_id", id);
        // From API 26 a background start needs startForegroundService.
        if (Build.VERSION.SDK_INT >= 26) {
            ctx.startForegroundService(svc);
        } else {
            ctx.startService(svc);
        }
    }
}
