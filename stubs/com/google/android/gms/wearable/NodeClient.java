/* Stand-in for the Wear data layer (play-services-wearable), which works only inside Google Play services: tells this node and the connected ones. */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

/**
 * Class : NodeClient
 * <p>
 * Description : Gives this phone's node and the watch nodes connected to it
 */
public class NodeClient {

    NodeClient() {
    }

    public Task<Node> getLocalNode() {
        return Tasks.forResult(WearableStandIn.LOCAL_NODE);
    }

    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(WearableStandIn.connectedNodes());
    }
}
