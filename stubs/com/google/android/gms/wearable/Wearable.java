/* Stand-in for the Wear data layer (play-services-wearable), which works only inside Google Play services: entry point to the clients. */
package com.google.android.gms.wearable;

import android.content.Context;

/**
 * Class : Wearable
 * <p>
 * Description : Gives the clients of the in-process data layer kept by WearableStandIn
 */
public class Wearable {

    private Wearable() {
    }

    public static DataClient getDataClient(Context context) {
        WearableStandIn.remember(context);
        return new DataClient();
    }

    public static MessageClient getMessageClient(Context context) {
        WearableStandIn.remember(context);
        return new MessageClient();
    }

    public static NodeClient getNodeClient(Context context) {
        WearableStandIn.remember(context);
        return new NodeClient();
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        WearableStandIn.remember(context);
        return new CapabilityClient();
    }
}
