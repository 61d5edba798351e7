// Stand-in for the P2P tunnel SDK's tunnel session info (com.tutk.IOTC): the SDK can't be had
// here. The stand-in agent fills it for each session it opens.
package com.tutk.IOTC;

public class sP2PTunnelSessionInfo {
    private final int sid;
    private final String remoteIP;
    private final int natType;

    sP2PTunnelSessionInfo(int sid, String remoteIP, int natType) {
        this.sid = sid;
        this.remoteIP = remoteIP;
        this.natType = natType;
    }

    public int getSID() { return sid; }

    public String getRemoteIP() { return remoteIP; }

    public int getNatType() { return natType; }
}
