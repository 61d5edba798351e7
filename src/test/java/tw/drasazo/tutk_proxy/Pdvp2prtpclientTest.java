/*
 * Calls pdvp2prtpclient directly, with its native methods answered under Robolectric. Tunnel calls
 * toggle the alive flag and commands are logged. Status words come from the pdv410x system
 * properties, which are cleared after each test.
 */
package tw.drasazo.tutk_proxy;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import tw.drasazo.libpdvp2prtpclient.pdvp2prtpclient;

@RunWith(RobolectricTestRunner.class)
public class Pdvp2prtpclientTest {
    private final pdvp2prtpclient client = new pdvp2prtpclient("127.0.0.1", 5062, "127.0.0.1", 5060);

    @After
    public void tearDown() {
        System.clearProperty("pdv410x.status");
        System.clearProperty("pdv410x.sipstatus");
    }

    @Test
    public void publicCalls_reachTheNativeClient() {
        client.setPhoneID("Z0010000_1");
        client.addtutkcmdtunnel();
        client.addsipcmdtunnel();
        client.addsipavtunnel();
        // Alive reads 1 only while the tunnel added by addtutkcmdtunnel is open; deltutkcmdtunnel
        // and stop each close it.
        assertEquals(1, client.checktutkalive());
        client.sendpdv4100cmd("{\"action\":\"OpenDoor\"}");
        assertEquals("device received: {\"action\":\"OpenDoor\"}", ShadowLog.getLogsForTag("PDV410X stand-in").get(0).msg);
        client.deltutkcmdtunnel();
        assertEquals(0, client.checktutkalive());
        client.addtutkcmdtunnel();
        client.stop();
        assertEquals(0, client.checktutkalive());
    }

    @Test
    public void getPDV410XStatus_decodesEachBit() {
        // 0x35 and 0xCA are bitwise complements, so every bit of the low byte flips between the
        // two cases and each field is seen to change.
        System.setProperty("pdv410x.status", "0x35");
        assertEquals("{\"action\":\"PDV410XStatus\",\"data\":{\"Screen\":\"1\",\"SipTalk\":\"0\",\"DoorStat\":\"1\",\"DOStat\":\"1\",\"DIStat\":\"2\"}}",
                client.getPDV410XStatus());
        System.setProperty("pdv410x.status", "0xCA");
        assertEquals("{\"action\":\"PDV410XStatus\",\"data\":{\"Screen\":\"0\",\"SipTalk\":\"1\",\"DoorStat\":\"0\",\"DOStat\":\"6\",\"DIStat\":\"1\"}}",
                client.getPDV410XStatus());
    }

    @Test
    public void getSipInviteStatus_countsLinesFromOne_andBit31MeansUnusable() {
        System.setProperty("pdv410x.sipstatus", "0x4");
        assertEquals(1, client.getSipInviteStatus(3));
        assertEquals(0, client.getSipInviteStatus(1));
        System.setProperty("pdv410x.sipstatus", "-0x7FFFFFFC");
        assertEquals(-1, client.getSipInviteStatus(3));
    }
}
