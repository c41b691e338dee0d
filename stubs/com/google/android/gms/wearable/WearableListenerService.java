/* Stand-in for the Wear data layer (play-services-wearable), which works only inside Google Play services: the service Play services delivers data changes and messages to. */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Class : WearableListenerService
 * <p>
 * Description : Base of the app's Wear listener services. WearableStandIn finds the subclasses
 * whose manifest intent-filter matches a change or message, makes one instance of each, and calls
 * onDataChanged or onMessageReceived on the main looper.
 */
public abstract class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called with data items changed or deleted by another node.
     *
     * @param dataEvents the changes
     */
    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    /**
     * Called with a message sent to this node.
     *
     * @param messageEvent the message
     */
    public void onMessageReceived(MessageEvent messageEvent) {
    }

    /**
     * Gives an instance made by WearableStandIn its context, as Android does for a started
     * service.
     */
    void attachForDelivery(Context base) {
        attachBaseContext(base);
    }
}
