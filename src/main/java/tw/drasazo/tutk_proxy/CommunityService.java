/*
 * Background Android service that keeps a P2P tunnel agent and a pdvp2pclient connected.
 * onStartCommand reads the UID, TESTMODE and TCPRELAY extras and starts one daemon worker thread.
 * Every five seconds the worker deinitializes and reinitializes the tunnel agent and starts the
 * client, until a start succeeds; after that it polls the client's status getters every five
 * seconds. The static mP2pClient and CTUTK_OK are shared between that thread, the binder and the
 * command methods, and stopThread clears them while stopping the client and deinitializing the
 * agent. Tunnel callbacks broadcast "community_message" intents and enlarge each session's buffer.
 */
package tw.drasazo.tutk_proxy;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.P2PTunnelAPIs;
import com.tutk.IOTC.RDTAPIs;
import com.tutk.IOTC.St_SInfo;
import com.tutk.IOTC.sP2PTunnelSessionInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class CommunityService extends Service implements P2PTunnelAPIs.IP2PTunnelCallback
{
    private CTUTK_Connect_Check ctutk_connect_check;

    /**
     * Set and cleared only by startThread and stopThread, so a repeated onStartCommand does not
     * launch a second worker.
     */
    private boolean isRun = false;

    private String UID = "YOUR_DEVICE_UID";
    private String Local_IP, SIP_IP;

    private float totallogintm;
    private long startlogintm;

    /**
     * Created in onCreate with this service as the callback, so the tunnel agent's events reach
     * onTunnelStatusChanged and onTunnelSessionInfoChanged.
     */
    private static P2PTunnelAPIs m_commApis = null;
    private Context mContext;

    /**
     * Built once by the worker and reused across retries; stopThread sets it to null, so the next
     * start builds a new client.
     */
    public static pdvp2pclient mP2pClient = null;

    /**
     * Becomes true only after a successful client start, which ends the worker's retry loop.
     * stopThread and each initTUTK attempt reset it to false.
     */
    public static boolean CTUTK_OK = false;

    /**
     * Initialization treats TUNNEL_ER_ALREADY_INITIALIZED the same as this success code.
     */
    final int IOTC_ER_NoERROR = 0;
    final int TUNNEL_ER_ALREADY_INITIALIZED = -30007;

    @Override
    public void onCreate() {
        super.onCreate();
        m_commApis = new P2PTunnelAPIs(this);
        
        IntentFilter networkFilter=new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        // Keeps Local_IP current on each connectivity change; paired with the unregisterReceiver
        // call in onDestroy.
        registerReceiver(networkChangeReceiver, networkFilter);

        Log.i("Community_P2PTunnel","Community Service Start...");

        mContext =  getApplicationContext();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	UID = intent.getStringExtra("UID");
        // Integer.parseInt throws NumberFormatException on a missing or non-numeric extra, and
        // that happens before the worker starts.
        TESTMODE = Integer.parseInt(intent.getStringExtra("TESTMODE"));
        TCPRELAY = Integer.parseInt(intent.getStringExtra("TCPRELAY"));
    	Network network = new Network(getApplicationContext());
            Local_IP = network.getLocalIP(false);
            network.release();
            SIP_IP = "192.168.0.62";
            Log.i("Community_P2PTunnel", "Local_IP" + Local_IP + ", SIP_IP=" + SIP_IP);
    	
    	// UID and the two modes are stored in fields first, because the worker reads them on every
    	// initTUTK attempt.
    	startThread();
        // After the process dies, the restart gets this intent again, with its extras.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        stopThread();

        unregisterReceiver(networkChangeReceiver);

        super.onDestroy();
        Log.i("Community_P2PTunnel", "Community Service is Destroy！");
    }

    private void startThread() {
        if (!isRun){
            ctutk_connect_check = new CTUTK_Connect_Check();
            // Daemon, so this thread alone does not keep the process alive.
            ctutk_connect_check.setDaemon(true);
            ctutk_connect_check.start();
            
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), "Community_TUTK Service Started！", Toast.LENGTH_SHORT).show();
                }
             });

             isRun = true;
        }
    }

    private void stopThread() {
        if (isRun) {
            // Cleared first so that getTutkStat reports not connected while the teardown runs.
            CTUTK_OK = false;
            // Only sets a flag. The worker notices it after its current sleep or initTUTK call, up
            // to about five seconds later, while the teardown here goes on.
            ctutk_connect_check.kill();

            if (mP2pClient != null) {
                mP2pClient.stop();
            }

            m_commApis.P2PTunnelAgent_Connect_Stop(pdvp2pclient.DevUID);

            if (m_commApis.P2PTunnelAgentDeInitialize() == IOTC_ER_NoERROR)
            {
              Log.i("Community_P2PTunnel","P2PTunnelAgentDeInitialize Success！");
            }
            else
            {            
              Log.i("Community_P2PTunnel","P2PTunnelAgentDeInitialize Error！");
            }

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), "Community_TUTK Service Stoped！", Toast.LENGTH_SHORT).show();
                }
            });

            isRun = false;
            // Dropping the client makes the next initTUTK construct a fresh one.
            mP2pClient = null;
        }

    }

    /**
     * Parsed from the start intent and applied to the client before each start attempt.
     */
    private int TESTMODE, TCPRELAY;

    private class CTUTK_Connect_Check extends Thread {
        private volatile boolean bKeepRunning = true;

        public void run() {
            St_SInfo st_TunnelSInfo = new St_SInfo();

            // Retry phase: each pass runs one full initTUTK. After a failure it waits five seconds
            // and tries again, and a kill during that wait ends the thread without another
            // attempt.
            while (true)
            {
                initTUTK();
                if (CTUTK_OK) {
                    break;
                }

                try {
                        Thread.sleep(5000);                             //Sleep 5 Sec
                        if (!bKeepRunning) { break; }
                } catch (InterruptedException e) {
                    // An interrupt skips the kill check in this pass, so initTUTK runs again;
                    // initTUTK itself returns early once killed.
                    e.printStackTrace();
                }

                log_message(0, "TUTK連接狀態 : 連接中(" + UID + ")");
            }

            // Monitoring phase, entered after a successful start or a kill.
            while(bKeepRunning) {
                try {
                    Thread.sleep(5000);
                    // Copied to a local so that stopThread setting the field to null cannot cause
                    // a NullPointerException between the check and the calls.
                    pdvp2pclient client = mP2pClient;
                    if(client != null) {
                        client.getpdv410xstatus();
                        int sipstat = client.getpdvsipstatus(8);
                        Log.i("SIP Status ", "SIP Status : " + sipstat);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (!bKeepRunning) { break; }
            }
         }

        private void initTUTK()
        {
            // Cleared first, so any failed attempt leaves the retry loop running.
            CTUTK_OK = false;

            startlogintm = SystemClock.elapsedRealtime();

            try {
            	    // Tears down any earlier initialization and ignores errors. The one-second
            	    // pause comes before reinitializing and counts toward the measured login time.
            	    m_commApis.P2PTunnelAgentDeInitialize();
            	    Thread.sleep(1000);
            } catch (Exception e) {
            }

            // After a stop during the pause, nothing is initialized or started again.
            if (!bKeepRunning) { return; }

            try {
                IOTCAPIs.IOTC_Set_Log_Path("/mnt/sdcard/DCIM/log_iotc.txt", 0);
                m_commApis.P2PTunnelAgent_Set_Log_Path("/mnt/sdcard/DCIM/P2PTunnelLog.jpg", 0);
                RDTAPIs.RDT_Set_Log_Path("/mnt/sdcard/DCIM/log_rdt.txt", 0);

                int errflg = m_commApis.P2PTunnelAgentInitialize(4);                //Limit the maximum number of tunnel to 4
                // Start to TUTK IOTC connect point to point service
                if ((errflg == IOTC_ER_NoERROR) || (errflg == TUNNEL_ER_ALREADY_INITIALIZED)) {
                    Log.i("Community_P2PTunnel", "P2PTunnelAgentInitialize Success！");
                    log_message(2, "P2PTunnelAgentInitialize Success！\n");
                } else {
                    log_message(2, "P2PTunnelAgentInitialize Error, error code:" + errflg);
                    // Jumps to the catch below, which only logs; CTUTK_OK stays false, so the
                    // worker retries.
                    throw new Exception("P2PTunnelAgentInitialize Error, error code:" + errflg);
                }

                if (mP2pClient == null) {
                    // Gets the first non-loopback IPv4 address, or an empty string if there is
                    // none.
                    String my_ip = CommunityService.getIPAddress(true);
                    mP2pClient = new pdvp2pclient(mContext, m_commApis, my_ip, 5062, "192.168.0.62", 5060);
                }

                mP2pClient.set_loginmode(TESTMODE);
                mP2pClient.set_tcpRelaymode(TCPRELAY);

                int nRet = mP2pClient.start(UID, "Z0010000_1", "YOUR_P2P_PASSWORD", 20971520);               //AVQueue:20M
                // Any result other than -1 counts as a successful start.
                if (nRet != -1) {
                    CTUTK_OK = true;

                    Intent intent = new Intent("community_message");
                    intent.putExtra("community_cmd", "initTUTK_OK");
                    // Tells receivers of "community_message" that the connection is up.
                    sendBroadcast(intent);              //通知TUTK Proxy 連線完成

                    // Elapsed milliseconds are converted to seconds as a float, so 3250 ms gives
                    // 3.25.
                    totallogintm = SystemClock.elapsedRealtime() - startlogintm;
                    totallogintm = totallogintm / 1000;

                    log_message(0, "TUTK連接狀態 : 連接完成(" + totallogintm + "Sec)");
                    log_message(2, "TUTK連接狀態 : 連接完成(" + totallogintm + "Sec)\n");
                } else {
                    totallogintm = SystemClock.elapsedRealtime() - startlogintm;
                    totallogintm = totallogintm / 1000;

                    log_message(0, "TUTK連接狀態 : 連接失敗(" + totallogintm + "Sec)");
                    log_message(2, "TUTK連接狀態 : 連接失敗(" + totallogintm + "Sec)\n");
                }

            } catch (Exception e) {
                Log.e("Community_P2PTunnel", "initTUTK Error：" + e.getMessage());
            }
        }

        public void kill()
        {
            // The field is volatile, so the worker sees the change without locking.
            bKeepRunning = false;
        }

        public void doNotify() {
            synchronized (this) {
                notify();
            }
        }

        public void doWait() {
            synchronized (this) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public void Send_Pdv4100_Cmd(String msg)
    {
        // Commands are dropped silently while no client exists, such as before the first start or
        // after stopThread.
        if (mP2pClient != null)
        {
            mP2pClient.send_pdv410x_cmd(msg);
        }
    }

    public boolean getTutkStat()
    {
    	return CTUTK_OK;
    }

    public int Get_Tutk_Statu()
    {
        // -2 means there is no client; otherwise the client's own alive value is returned
        // unchanged.
        int v = -2;
        if (null != mP2pClient)
        {
            v = mP2pClient.get_tutk_alive();
        }

        return v;
    }

    public class MsgBinder extends Binder
    {
        public CommunityService getService() {
            return CommunityService.this;
        }

        public int getTutkStat()
        {
            // Reports only whether a client exists (0) or not (-1), not whether its start
            // succeeded, which is what CTUTK_OK holds.
            int v = -1;
            if (null != mP2pClient)
            {
                v = 0;
            }

            return v;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, and its getService returns this service instance.
        return new MsgBinder();
    }

    /**
     * Scans interfaces and addresses in enumeration order and returns the first non-loopback
     * address of the requested family as upper-case text. For IPv6 the zone after '%' is removed,
     * so "fe80::1%wlan0" becomes "FE80::1". No match, or any exception, yields "".
     */
    public static String getIPAddress(boolean useIPv4)
    {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress())
                    {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                        if (useIPv4)
                        {
                            if (isIPv4)
                            {
                                return sAddr;
                            }
                        }
                        else
                        {
                            if (!isIPv4)
                            {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) { } // eat exceptions
        return "";
    }

    public void log_message(int type, String log) {
        Message msg = new Message();
        Bundle hdata = new Bundle();
        msg.what = type;
        hdata.putString("Message", log);
        msg.setData(hdata);
        // Posted to the static MainActivity.handler, with what set to type (0 or 2 in this file)
        // and the text under the "Message" key.
        MainActivity.handler.sendMessage(msg);
    }

    BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread for each connectivity broadcast and re-reads the local
            // address. SIP_IP is reset to the same fixed value each time.
            Network network = new Network(context);
            Local_IP = network.getLocalIP(false);
            network.release();

            SIP_IP = "192.168.0.62";
            Log.i("Community_P2PTunnel", "SIP_IP=" + SIP_IP);
        }
    };

    @Override
    public void onTunnelStatusChanged(int nErrCode, int nSID)
    {
        Log.i("Community_P2PTunnel","TunnelStatusCB: SID[ " + nSID + "] ErrorCode[" + nErrCode + "]");

        // Any nonzero code broadcasts "tunnel_link_fail"; a success code produces only the log
        // line.
        if (nErrCode != IOTC_ER_NoERROR)      //連接失敗
        {
            Intent intent = new Intent("community_message");
            intent.putExtra("community_cmd", "tunnel_link_fail");
            sendBroadcast(intent);
        }


    }

    @Override
    public int onTunnelSessionInfoChanged(sP2PTunnelSessionInfo sessionInfo)
    {
        Log.i("Community_P2PTunnel","TunnelSessionInfoCB: SID[" + sessionInfo.getSID() + "] IP[" + sessionInfo.getRemoteIP() + "] NAT[" + sessionInfo.getNatType() + "]");

        // 5120 × 1000 gives a 5,120,000-byte buffer for this session. The result is only logged,
        // and the callback always returns 0.
        int size = 5120*1000;
        int result = m_commApis.P2PTunnel_SetBufSize(sessionInfo.getSID(), size);
        Log.i("Community_P2PTunnel","P2PTunnel_SetBufSize SID[" + sessionInfo.getSID() + "], result=>" + result);

        return 0;
    }
}
