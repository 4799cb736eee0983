package com.soltedex.app.lembretes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Reagenda todos os lembretes ao receber o aviso. */
public final class InicioReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // Every broadcast reschedules all stored reminders; the intent is not read.
        Agendador.INSTANCE.reagendarTodos(c);
    }
}
