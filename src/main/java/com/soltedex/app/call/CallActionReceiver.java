/*
 * Turns hangup and decline broadcasts for a call into call_action events dispatched through
 * NativeState. Intents without a call_id or action, or with any other action, are ignored. Hangup
 * may also end the call through CallManager, and decline starts a background decline with the
 * intent's decline_token before the event is dispatched.
 */
package com.soltedex.app.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soltedex.app.NativeState;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Recebe as ações de recusar/desligar chamada. */
public final class CallActionReceiver extends BroadcastReceiver {

    public static final String ACTION_DECLINE = "com.soltedex.app.call.DECLINE";
    public static final String ACTION_HANGUP = "com.soltedex.app.call.HANGUP";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String callId = intent.getStringExtra("call_id");
        if (callId == null) return;
        String action = intent.getAction();
        if (action == null) return;
        switch (action) {
            case ACTION_HANGUP:
                NativeState.INSTANCE.dispatch(MapsKt.mapOf(
                        new Pair<>("type", "call_action"),
                        new Pair<>("action", "hangup"),
                        new Pair<>("call_id", callId)
                ), false);
                // onEnded runs only when getEventSink returns null; with a sink set, dispatching
                // the hangup event is the only step taken here.
                if (NativeState.INSTANCE.getEventSink() == null) {
                    CallManager.INSTANCE.onEnded(context, callId);
                }
                return;
            case ACTION_DECLINE:
                // The decline_token extra may be absent, and then null is passed on to
                // declineInBackground.
                String declineToken = intent.getStringExtra("decline_token");
                CallManager.INSTANCE.declineInBackground(context, callId, declineToken);
                NativeState.INSTANCE.dispatch(MapsKt.mapOf(
                        new Pair<>("type", "call_action"),
                        new Pair<>("action", "decline"),
                        new Pair<>("call_id", callId)
                ), false);
                return;
        }
    }
}
