package tw.drasazo.tutk_proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

// The start, under Robolectric as the app's host (left out of the plain test run):
// mvn -B -q test -Dtest=StartApp -DUID=ABCD1234EFGH5678IJKL -DTESTMODE=0 -DTCPRELAY=0 [-Dseconds=12]
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        AppHost host = new AppHost(System.getProperty("UID"), System.getProperty("TESTMODE"), System.getProperty("TCPRELAY"));
        AppHost.waitFor(() -> false, 1000 * Long.getLong("seconds", 12));
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast() + "\nScreen:\n" + host.screen());
        host.stop();
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast() + "\nScreen:\n" + host.screen());
    }
}
