// Stand-in for the native library "pdvp2prtpclient" (its SIP/RTP relay to the PDV410X door
// station can't be had here), written as a Robolectric shadow of the native methods of
// tw.drasazo.libpdvp2prtpclient.pdvp2prtpclient and registered in robolectric.properties.
// Native methods without a shadow method here return 0 or nothing. It opens no socket.
// The device's status words come from the settings (system properties) pdv410x.status and
// pdv410x.sipstatus, read at each call.
package tw.drasazo.stubs;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tw.drasazo.libpdvp2prtpclient.pdvp2prtpclient;

@Implements(pdvp2prtpclient.class)
public class ShadowPdvp2prtpclient {
    private boolean tutkCmdTunnelOpen;

    @Implementation
    protected void nativeaddtutkcmd() {
        tutkCmdTunnelOpen = true;
    }

    @Implementation
    protected void nativedeltutkcmd() {
        tutkCmdTunnelOpen = false;
    }

    @Implementation
    protected void nativesendtutkdisconnect() {
        tutkCmdTunnelOpen = false;
    }

    @Implementation
    protected void nativeStop() {
        tutkCmdTunnelOpen = false;
    }

    @Implementation
    protected int nativeCheckAlive() {
        return tutkCmdTunnelOpen ? 1 : 0;
    }

    @Implementation
    protected void nativePdv4100Cmd(String msg) {
        Log.i("PDV410X stand-in", "device received: " + msg);
    }

    @Implementation
    protected int nativeGetPDV410XStatus() {
        return Integer.decode(System.getProperty("pdv410x.status", "0"));
    }

    @Implementation
    protected int nativeGetSipStatus() {
        return Integer.decode(System.getProperty("pdv410x.sipstatus", "0"));
    }
}
