/*
 * Keeps a call in a foreground service that shows the ongoing-call notification built by Notifier.
 * Companion.start packs call_id, name and the connected flag into an intent and starts the
 * service. onStartCommand reads them back and builds the notification, using "PT Shat" when no
 * name is given. Companion.stop and removal of the task both stop the service, and every path
 * returns START_NOT_STICKY, so it is not restarted after being killed.
 */
package com.soltedex.app.call;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.soltedex.app.Notifier;

import androidx.core.content.ContextCompat;

/** Serviço em primeiro plano com a notificação de chamada em andamento. */
public final class CallForegroundService extends Service {

    public static final Companion Companion = new Companion();

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // With no intent or no call_id there is nothing to show, so it returns before building a
        // notification or calling startForeground.
        if (intent == null) return START_NOT_STICKY;
        final String callId = intent.getStringExtra("call_id");
        if (callId == null) return START_NOT_STICKY;
        final String name = intent.getStringExtra("name");
        final Notification notif = Notifier.INSTANCE.buildOngoingCall(
                this,
                callId,
                name == null ? "PT Shat" : name,
                intent.getBooleanExtra("connected", false)
        );
        // Tipo PHONE_CALL, mais MICROPHONE quando há permissão de gravar áudio.
        final int type = (Build.VERSION.SDK_INT >= 29)
                ? (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == 0
                    ? (ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
                : 0;
        // If startForeground throws, the message is logged and the service stops itself instead of
        // running without its notification.
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // The same fixed notification id is used on every start, so a repeated start
                // replaces the notification instead of adding a second one.
                startForeground(Notifier.ONGOING_NOTIFICATION_ID, notif, type);
            } else {
                // Before API 29 no foreground type is passed.
                startForeground(Notifier.ONGOING_NOTIFICATION_ID, notif);
            }
        } catch (final Exception e) {
            Log.w("PtCall", "startForeground falhou: " + e.getMessage());
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        // Removing the app's task stops the service, and its notification goes with it.
        stopSelf();
    }

    public static final class Companion {
        public Companion() {}

        public final void start(final Context ctx, final String callId, final String name, final boolean connected) {
            final Intent i = new Intent(ctx, CallForegroundService.class)
                    .putExtra("call_id", callId)
                    .putExtra("name", name)
                    .putExtra("connected", connected);
            try {
                // From API 26 a foreground service must be started with startForegroundService,
                // while older versions use plain startService. Any exception from either call is
                // logged and swallowed.
                if (Build.VERSION.SDK_INT >= 26) {
                    ContextCompat.startForegroundService(ctx, i);
                } else {
                    ctx.startService(i);
                }
            } catch (final Exception e) {
                Log.w("PtCall", "FGS: " + e.getMessage());
            }
        }

        public final void stop(final Context ctx) {
            ctx.stopService(new Intent(ctx, CallForegroundService.class));
        }
    }
}
