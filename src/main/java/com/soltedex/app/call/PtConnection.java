/*
 * A self-managed Telecom connection for one call id that forwards framework callbacks to the app.
 * Answering relaunches MainActivity with the ringing call's extras. Rejecting starts a background
 * decline and dispatches a decline event, while disconnect, abort and hold each dispatch a hangup
 * event through NativeState.
 */
package com.soltedex.app.call;

import android.content.Context;
import android.content.Intent;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

import com.soltedex.app.CallInfo;
import com.soltedex.app.MainActivity;
import com.soltedex.app.NativeState;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class PtConnection extends Connection {

    private final Context ctx;
    /**
     * This can be an empty string when PtConnectionService could not resolve a call id.
     */
    private final String callId;

    public PtConnection(final Context ctx, final String callId) {
        super();
        this.ctx = ctx;
        this.callId = callId;
    }

    public final String getCallId() {
        return this.callId;
    }

    @Override
    public void onShowIncomingCallUi() {
        // O Telecom pediu pra mostrar a tela de chamada de entrada.
        CallManager.INSTANCE.showIncomingUi(this.ctx);
    }

    @Override
    public void onAnswer() {
        // Answer and reject act on CallManager's current ringing call, not on this.callId, and do
        // nothing when no call is ringing.
        final CallInfo info = CallManager.INSTANCE.getRinging();
        if (info == null) return;
        final Intent launch = new Intent(this.ctx, MainActivity.class);
        launch.setAction(MainActivity.ACTION_ANSWER);
        // NEW_TASK is required to start an activity from a non-activity context. SINGLE_TOP
        // delivers the intent to an existing MainActivity that is already on top.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        for (final Map.Entry<String, String> e : info.toExtras().entrySet()) {
            launch.putExtra(e.getKey(), e.getValue());
        }
        this.ctx.startActivity(launch);
    }

    @Override
    public void onReject() {
        final CallManager manager = CallManager.INSTANCE;
        final CallInfo info = manager.getRinging();
        if (info == null) return;
        manager.declineInBackground(this.ctx, info.getCallId(), info.getDeclineToken());
        NativeState.INSTANCE.dispatch(MapsKt.mapOf(
                new Pair<>("type", "call_action"),
                new Pair<>("action", "decline"),
                new Pair<>("call_id", info.getCallId())
        ), false);
    }

    @Override
    public void onDisconnect() {
        NativeState.INSTANCE.dispatch(MapsKt.mapOf(
                new Pair<>("type", "call_action"),
                new Pair<>("action", "hangup"),
                new Pair<>("call_id", this.callId)
        ), false);
        // A LOCAL cause tells Telecom the call ended on this device, and it is set before destroy
        // releases the connection.
        setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
        destroy();
    }

    @Override
    public void onAbort() {
        onDisconnect();
    }

    /**
     * Only the dispatched event carries the hold reason; the connection's own state is left
     * unchanged.
     */
    @Override
    public void onHold() {
        // Tratamos como hangup
        NativeState.INSTANCE.dispatch(MapsKt.mapOf(
                new Pair<>("type", "call_action"),
                new Pair<>("action", "hangup"),
                new Pair<>("call_id", this.callId),
                new Pair<>("reason", "hold")
        ), false);
    }
}
