/* Stand-in for the Wear data layer (play-services-wearable), which works only inside Google Play services: sends messages. */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

/**
 * Class : MessageClient
 * <p>
 * Description : Sends messages from this phone's node to a connected node
 */
public class MessageClient {

    MessageClient() {
    }

    /**
     * Records the message in WearableStandIn.sentMessages.
     *
     * @return a task giving the request id, or failing when the node is not connected
     */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        return WearableStandIn.sendFromPhone(nodeId, path, data);
    }
}
