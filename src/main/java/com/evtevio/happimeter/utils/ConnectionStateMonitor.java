package com.evtevio.happimeter.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import com.evtevio.happimeter.broadcastReceivers.ConnectionReceiver;

/**
 * Class : ConnectionStateMonitor
 * <p>
 * Description : Watches the network while the app runs and hands each change to ConnectionReceiver
 * <p>
 * A receiver declared in the manifest for connectivity changes is no longer delivered on current
 * Android, so the change is taken from a network callback and passed to the receiver's own code:
 * it uploads what is waiting and broadcasts BROADCAST_INTENET_CONNECTION.
 */
public class ConnectionStateMonitor extends ConnectivityManager.NetworkCallback {

    /*
     * Attributes
     */
    private static ConnectionStateMonitor instance;

    private Context mContext;

    /*
     * Constructor
     */

    private ConnectionStateMonitor(Context context) {
        mContext = context;
    }

    /*
     * Public methods
     */

    /**
     * Method that starts watching the network. Only the first call registers; later ones do
     * nothing. The callback also runs once at once when a network is up.
     *
     * @param context from where the call is triggered
     */
    public static void enable(Context context) {
        if (instance != null) {
            return;
        }
        instance = new ConnectionStateMonitor(context.getApplicationContext());

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Called on the main thread, where a manifest receiver would have run.
        connectivityManager.registerDefaultNetworkCallback(instance, new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onAvailable(Network network) {
        notifyChange();
    }

    @Override
    public void onLost(Network network) {
        notifyChange();
    }

    /*
     * Private methods
     */

    private void notifyChange() {
        new ConnectionReceiver().onReceive(mContext, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
