// Stand-in for the P2P tunnel SDK's tunnel agent (com.tutk.IOTC): the SDK, its service and the
// device can't be had here. It keeps the agent's sessions in memory and opens no socket; the
// stand-in device is this machine (127.0.0.1). Only the members that the project calls.
package com.tutk.IOTC;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class P2PTunnelAPIs {
    public interface IP2PTunnelCallback {
        void onTunnelStatusChanged(int nErrCode, int nSID);
        int onTunnelSessionInfoChanged(sP2PTunnelSessionInfo sessionInfo);
    }

    // -30007 is the code that CommunityService accepts; the others are the stand-in's own.
    private static final int ALREADY_INITIALIZED = -30007;
    private static final int NOT_INITIALIZED = -1;
    private static final int TOO_MANY_SESSIONS = -2;
    private static final int BAD_UID = -3;
    private static final int NO_SUCH_SESSION = -4;

    private static final String LOG_TAG = "P2PTunnelAgent stand-in";

    private final IP2PTunnelCallback callback;
    private int maxTunnels = 0;                 // 0 while not initialized
    private int nextSID = 0;
    private final Map<Integer, String> sessions = new HashMap<Integer, String>();

    public P2PTunnelAPIs(IP2PTunnelCallback callback) {
        this.callback = callback;
    }

    public synchronized int P2PTunnelAgentInitialize(int maxTunnels) {
        if (this.maxTunnels > 0) {
            return ALREADY_INITIALIZED;
        }
        this.maxTunnels = maxTunnels;
        return 0;
    }

    public synchronized int P2PTunnelAgentDeInitialize() {
        if (maxTunnels == 0) {
            return NOT_INITIALIZED;
        }
        sessions.clear();
        maxTunnels = 0;
        return 0;
    }

    public void P2PTunnelAgent_Set_Log_Path(String path, int maxSize) {
    }

    public synchronized int P2PTunnelAgent_Connect(String UID, byte[] authData, int authDataLength, int[] pnErrFromDevice) {
        if (maxTunnels == 0) {
            return NOT_INITIALIZED;
        }
        if (sessions.size() >= maxTunnels) {
            return TOO_MANY_SESSIONS;
        }
        if (UID == null || UID.isEmpty()) {
            return BAD_UID;
        }
        int sid = nextSID++;
        sessions.put(sid, UID);
        pnErrFromDevice[0] = 0;
        Log.i(LOG_TAG, "session " + sid + " opened to " + UID + " with " + authDataLength + " bytes of auth data");
        callback.onTunnelSessionInfoChanged(new sP2PTunnelSessionInfo(sid, "127.0.0.1", 0));
        return sid;
    }

    public synchronized void P2PTunnelAgent_Connect_Stop(String UID) {
        if (sessions.values().removeIf(uid -> uid.equals(UID))) {
            Log.i(LOG_TAG, "session to " + UID + " ended");
        }
    }

    public synchronized int P2PTunnel_SetBufSize(int SID, int size) {
        return sessions.containsKey(SID) ? 0 : NO_SUCH_SESSION;
    }
}
