/*
 * Opens a P2P tunnel session to a device by UID, then sets up the pdvp2prtpclient relay tunnels
 * over it. start connects through the shared P2PTunnelAPIs agent and, only on success, gives the
 * phone ID to the relay and adds its three tunnels. The other methods pass status queries and
 * commands to the relay. The login and relay modes are only logged here.
 */
package tw.drasazo.tutk_proxy;

import android.content.Context;
import android.util.Log;

import com.tutk.IOTC.P2PTunnelAPIs;

import java.util.Arrays;

import tw.drasazo.libpdvp2prtpclient.pdvp2prtpclient;

public class pdvp2pclient {
    private String LOG_TAG = "pdvp2pclient";

    // The UID that start() connected to; CommunityService ends its session on stop.
    public static String DevUID = "";

    private P2PTunnelAPIs m_commApis;
    private pdvp2prtpclient m_rtpclient;
    private int loginmode, tcpRelaymode;

    public pdvp2pclient(Context context, P2PTunnelAPIs commApis, String ip, int port, String destip, int destport) {
        m_commApis = commApis;
        m_rtpclient = new pdvp2prtpclient(ip, port, destip, destport);
    }

    public void set_loginmode(int mode) {
        loginmode = mode;
    }

    public void set_tcpRelaymode(int mode) {
        tcpRelaymode = mode;
    }

    // Returns the tunnel's SID, or -1 when the agent could not connect to uid.
    public int start(String uid, String phoneid, String password, int queueSize) {
        // Set before connecting, so it holds the UID even when the connect fails.
        DevUID = uid;
        Log.i(LOG_TAG, "start UID:" + uid + ", loginmode:" + loginmode + ", tcpRelaymode:" + tcpRelaymode + ", queueSize:" + queueSize);

        // The auth data is the phone ID and the password, each in a 64-byte field.
        byte[] authData = Arrays.copyOf(phoneid.getBytes(), 128);
        // A password over 64 bytes overruns the 128-byte buffer and throws. Phone ID bytes past 64
        // are overwritten by the password.
        byte[] pwd = password.getBytes();
        System.arraycopy(pwd, 0, authData, 64, pwd.length);
        int[] pnErrFromDevice = new int[1];
        int nSID = m_commApis.P2PTunnelAgent_Connect(uid, authData, authData.length, pnErrFromDevice);
        // The agent's negative code and the device error are only logged; callers see -1.
        if (nSID < 0) {
            Log.i(LOG_TAG, "P2PTunnelAgent_Connect Error:" + nSID + ", device error:" + pnErrFromDevice[0]);
            return -1;
        }

        m_rtpclient.setPhoneID(phoneid);
        m_rtpclient.addtutkcmdtunnel();
        m_rtpclient.addsipcmdtunnel();
        m_rtpclient.addsipavtunnel();
        return nSID;
    }

    public void stop() {
        // Stops only the relay; the agent session is not ended here.
        m_rtpclient.stop();
    }

    public String getpdv410xstatus() {
        String status = m_rtpclient.getPDV410XStatus();
        Log.i(LOG_TAG, status);
        return status;
    }

    public int getpdvsipstatus(int num) {
        return m_rtpclient.getSipInviteStatus(num);
    }

    public void send_pdv410x_cmd(String msg) {
        m_rtpclient.sendpdv4100cmd(msg);
    }

    public int get_tutk_alive() {
        return m_rtpclient.checktutkalive();
    }
}
