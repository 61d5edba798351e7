/*
 * Reads the device's own address from the link properties of the active network, through
 * ConnectivityManager.
 */
package tw.drasazo.tutk_proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;

import java.net.Inet6Address;

public class Network {
    private ConnectivityManager mConnectivityManager;

    public Network(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // The first address of the family (IPv4 for false) on the active network, "" when none.
    public String getLocalIP(boolean ipv6) {
        // With no active network, or no properties for it, lp is null and the result is "".
        LinkProperties lp = mConnectivityManager.getLinkProperties(mConnectivityManager.getActiveNetwork());
        if (lp != null) {
            for (LinkAddress la : lp.getLinkAddresses()) {
                if ((la.getAddress() instanceof Inet6Address) == ipv6) {
                    return la.getAddress().getHostAddress();
                }
            }
        }
        return "";
    }

    public void release() {
        mConnectivityManager = null;
    }
}
