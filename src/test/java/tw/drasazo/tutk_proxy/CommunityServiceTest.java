/*
 * Drives CommunityService under Robolectric through AppHost, the P2PTunnelAPIs agent and the
 * native pdvp2prtpclient, and checks what it shows, logs, broadcasts and toasts. Tests wait in
 * real time with AppHost.waitFor, because the service connects on a thread of its own that
 * AppHost.stop joins. Device status comes from the pdv410x system properties. These are JVM-wide,
 * so they are cleared after each test.
 */
package tw.drasazo.tutk_proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.apache.http.conn.util.InetAddressUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommunityServiceTest {
    private static final String UID = "ABCD1234EFGH5678IJKL";
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @After
    public void tearDown() throws Exception {
        // Tests that build the service directly have no host. Stopping a host also waits for the
        // connection thread, so that thread cannot outlive the test.
        if (host != null) {
            host.stop();
        }
        System.clearProperty("pdv410x.sipstatus");
    }

    /**
     * Launches with TESTMODE and TCPRELAY set to "0" and waits up to 5 s for 連接完成 in the status or
     * the log.
     */
    private CommunityService connect() throws Exception {
        host = new AppHost(UID, "0", "0");
        assertTrue(AppHost.waitFor(() -> host.screen().contains("連接完成"), 5000));
        return host.service.get();
    }

    private boolean broadcast(String cmd) {
        // Matches against every broadcast the app sent during the test. Calling cmd.equals keeps
        // an intent that has no community_cmd extra from throwing.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                i.getAction().equals("community_message") && cmd.equals(i.getStringExtra("community_cmd")));
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void start_connectsThroughTheAgent_andReportsIt() throws Exception {
        connect();
        // The status line must end with the elapsed seconds in parentheses, for example (0.52Sec).
        assertTrue(host.activity.statusView.getText().toString().matches("TUTK連接狀態 : 連接完成\\([0-9.]+Sec\\)"));
        assertTrue(host.activity.logView.getText().toString().startsWith("P2PTunnelAgentInitialize Success！\nTUTK連接狀態 : 連接完成("));
        assertTrue(broadcast("initTUTK_OK"));
        assertTrue(ShadowToast.showedToast("Community_TUTK Service Started！"));
        // A restart after the process dies gets the extras again.
        Intent extras = new Intent().putExtra("UID", UID).putExtra("TESTMODE", "0").putExtra("TCPRELAY", "0");
        // START_REDELIVER_INTENT makes the system hand the last intent back when it restarts the
        // service, so the UID and the modes survive.
        assertEquals(Service.START_REDELIVER_INTENT, host.service.get().onStartCommand(extras, 0, 2));
    }

    @Test
    public void start_withEmptyUid_failsAndRetries() throws Exception {
        // An empty UID is refused by P2PTunnelAgent_Connect, so the screen reports 連接失敗 and no
        // initTUTK_OK is broadcast.
        host = new AppHost("", "0", "0");
        assertTrue(AppHost.waitFor(() -> host.screen().contains("連接失敗"), 5000));
        assertFalse(broadcast("initTUTK_OK"));
        assertFalse(host.service.get().getTutkStat());
        // The status line going back to 連接中 within 7 s shows that a new attempt has started.
        assertTrue(AppHost.waitFor(() -> host.activity.statusView.getText().toString().startsWith("TUTK連接狀態 : 連接中"), 7000));
    }

    @Test
    public void stop_endsTheSession_andDeinitializesTheAgent() throws Exception {
        // A stop while the first attempt is still pausing leaves no client behind.
        host = new AppHost(UID, "0", "0");
        host.stop();
        assertNull(CommunityService.mP2pClient);
        assertFalse(CommunityService.CTUTK_OK);
        connect();
        pdvp2pclient client = CommunityService.mP2pClient;
        // This calls destroy, not stop, so the checks below run without waiting for the connection
        // thread.
        host.destroy();
        // The agent logs this only when P2PTunnelAgent_Connect_Stop removes a session for that
        // UID.
        assertTrue(logged("P2PTunnelAgent stand-in", "session to " + UID + " ended"));
        assertTrue(logged("Community_P2PTunnel", "P2PTunnelAgentDeInitialize Success！"));
        // The result is 0 because the relay's command tunnel is closed once the service is
        // destroyed.
        assertEquals(0, client.get_tutk_alive());
        assertNull(CommunityService.mP2pClient);
        assertFalse(CommunityService.CTUTK_OK);
        assertTrue(AppHost.waitFor(() -> ShadowToast.showedToast("Community_TUTK Service Stoped！"), 1000));
    }

    @Test
    public void polling_logsSipStatusOfLine8() throws Exception {
        System.setProperty("pdv410x.sipstatus", "0x80");
        connect();
        assertTrue(AppHost.waitFor(() -> logged("SIP Status ", "SIP Status : 1"), 7000));
    }

    @Test
    public void sendPdv4100Cmd_reachesTheDevice() throws Exception {
        CommunityService.MsgBinder binder = (CommunityService.MsgBinder) connect().onBind(new Intent());
        binder.getService().Send_Pdv4100_Cmd("{\"action\":\"OpenDoor\"}");
        // The command must arrive unchanged at the native client, which logs it under this tag.
        assertTrue(logged("PDV410X stand-in", "device received: {\"action\":\"OpenDoor\"}"));
    }

    @Test
    public void stateQueries_whileConnected() throws Exception {
        CommunityService service = connect();
        // While connected, the two status calls report 1 and the binder's getTutkStat reports 0.
        // Compare the -2 and -1 they give with no client.
        assertTrue(service.getTutkStat());
        assertEquals(1, service.Get_Tutk_Statu());
        assertEquals(0, ((CommunityService.MsgBinder) service.onBind(new Intent())).getTutkStat());
    }

    @Test
    public void withNoClient_queriesSayNone_andCommandsGoNowhere() {
        CommunityService service = Robolectric.buildService(CommunityService.class).create().get();
        assertEquals(-2, service.Get_Tutk_Statu());
        assertEquals(-1, ((CommunityService.MsgBinder) service.onBind(new Intent())).getTutkStat());
        service.Send_Pdv4100_Cmd("{\"action\":\"OpenDoor\"}");
        assertTrue(ShadowLog.getLogsForTag("PDV410X stand-in").isEmpty());
    }

    @Test
    public void tunnelCallbacks_setTheBuffer_andReportLinkFailures() throws Exception {
        CommunityService service = connect();
        // The agent's first session gets SID 0, and setting its buffer size succeeds only while
        // that session exists.
        assertTrue(logged("Community_P2PTunnel", "P2PTunnel_SetBufSize SID[0], result=>0"));
        // Error code 0 is not a failure, while -1 must raise tunnel_link_fail.
        service.onTunnelStatusChanged(0, 0);
        assertFalse(broadcast("tunnel_link_fail"));
        service.onTunnelStatusChanged(-1, 0);
        assertTrue(broadcast("tunnel_link_fail"));
    }

    @Test
    public void networkChange_rereadsTheLocalIp() throws Exception {
        CommunityService service = Robolectric.buildService(CommunityService.class).create().get();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties lp = new LinkProperties();
        // IPv6 is listed first, so the IPv4 result shows that the family check decides, not list
        // order.
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("2001:db8::5"), 64));
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("192.0.2.5"), 24));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        // The receiver runs on the main looper, so the idle below delivers the broadcast before
        // the field is read.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Field localIp = CommunityService.class.getDeclaredField("Local_IP");
        localIp.setAccessible(true);
        assertEquals("192.0.2.5", localIp.get(service));
    }

    @Test
    public void network_getLocalIP_choosesTheFamily_andGivesEmptyWithoutLink() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties lp = new LinkProperties();
        // Here IPv4 comes first, the reverse of the test above, so true must skip it.
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("192.0.2.5"), 24));
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("2001:db8::5"), 64));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        // The two are compared as addresses because getHostAddress may write IPv6 in a longer form
        // than 2001:db8::5.
        assertEquals(InetAddress.getByName("2001:db8::5"), InetAddress.getByName(new Network(app).getLocalIP(true)));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), null);
        assertEquals("", new Network(app).getLocalIP(false));
    }

    @Test
    public void getIPAddress_givesANonLoopbackAddressOfTheFamily() throws Exception {
        // Here true asks for IPv4, the reverse of the flag that Network.getLocalIP takes.
        String v4 = CommunityService.getIPAddress(true);
        String v6 = CommunityService.getIPAddress(false);
        boolean anyV4 = false, anyV6 = false;
        // The expected result depends on the machine: a family's address is required only if some
        // non-loopback interface has one.
        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(intf.getInetAddresses())) {
                anyV4 |= !a.isLoopbackAddress() && a instanceof Inet4Address;
                anyV6 |= !a.isLoopbackAddress() && a instanceof Inet6Address;
            }
        }
        assertEquals(anyV4, InetAddressUtils.isIPv4Address(v4));
        assertFalse(anyV4 && InetAddress.getByName(v4).isLoopbackAddress());
        assertEquals(anyV6, InetAddressUtils.isIPv6Address(v6));
        // IPv6 results carry no zone suffix and are upper case, for example FE80::1 rather than
        // fe80::1%wlan0.
        assertFalse(v6.contains("%"));
        assertEquals(v6.toUpperCase(), v6);
    }

    @Test
    public void logMessage_replacesTheStatus_andAppendsTheLog() {
        // The activity is built first, so MainActivity.handler exists when log_message posts to
        // it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CommunityService service = Robolectric.buildService(CommunityService.class).create().get();
        service.log_message(0, "A");
        service.log_message(0, "B");
        service.log_message(2, "one\n");
        service.log_message(2, "two\n");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("B", activity.statusView.getText().toString());
        assertEquals("one\ntwo\n", activity.logView.getText().toString());
    }
}
