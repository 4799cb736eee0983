/*
 * Creates the Telecom connection for an incoming call from the data in the request's incoming-call
 * extras. When those extras do not yield a CallInfo, it falls back to CallManager's ringing call.
 * The new connection is stored in CallManager through setConnection. When Telecom cannot create
 * the connection, the ringing call is shown as a notification instead.
 */
package com.soltedex.app.call;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.soltedex.app.CallInfo;
import com.soltedex.app.Notifier;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PtConnectionService extends ConnectionService {

    @Override
    public Connection onCreateIncomingConnection(
            final PhoneAccountHandle connectionManagerPhoneAccount,
            final ConnectionRequest request
    ) {
        final Bundle requestExtras = (request != null) ? request.getExtras() : null;
        final BaseBundle extras =
                (requestExtras != null)
                        ? requestExtras.getBundle("android.telecom.extra.INCOMING_CALL_EXTRAS")
                        : null;
        // Every extra is read with getString, so a non-string value ends up as null in the map.
        final Map<String, String> map = new LinkedHashMap<>();
        if (extras != null) {
            for (final String key : extras.keySet()) {
                map.put(key, extras.getString(key));
            }
        }
        CallInfo info = CallInfo.Companion.from(map);
        if (info == null) {
            info = CallManager.INSTANCE.getRinging();
        }
        final Context ctx = getApplicationContext();
        final String cid = (info != null) ? info.getCallId() : null;
        // An unresolved call id becomes an empty string, so the connection never holds a null id.
        final PtConnection conn = new PtConnection(ctx, cid == null ? "" : cid);
        // The connection is self-managed with VoIP audio and offers mute and hold, even though
        // PtConnection.onHold reports hold as a hangup.
        conn.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        conn.setAudioModeIsVoip(true);
        conn.setAddress(request != null ? request.getAddress() : null, TelecomManager.PRESENTATION_ALLOWED);
        final String callerName = (info != null) ? info.getCallerName() : null;
        conn.setCallerDisplayName(
                callerName == null ? "PT Shat" : callerName, TelecomManager.PRESENTATION_ALLOWED);
        conn.setConnectionCapabilities(
                Connection.CAPABILITY_MUTE | Connection.CAPABILITY_SUPPORT_HOLD);
        // setRinging puts the connection in the ringing state, after which Telecom calls
        // onShowIncomingCallUi.
        conn.setRinging();
        CallManager.INSTANCE.setConnection(conn);
        return conn;
    }

    @Override
    public void onCreateIncomingConnectionFailed(
            final PhoneAccountHandle cm,
            final ConnectionRequest request
    ) {
        final CallInfo fb = CallManager.INSTANCE.getRinging();
        if (fb != null) {
            final Context ctx = getApplicationContext();
            Notifier.INSTANCE.showIncomingCall(ctx, fb);
        }
    }
}
