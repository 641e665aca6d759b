/*
 * isOnline is true only when ConnectivityManager reports an active network and that network is
 * connected. With no active network, as in airplane mode, it returns false.
 */
package bullseye.otpy.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device's active network is connected.
 */
public class NetworkStatus {

    private final Context context;

    public NetworkStatus(Context context) {
        this.context = context;
    }

    public boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
