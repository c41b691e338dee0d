/* Stand-in for the Wear data layer (play-services-wearable), which works only inside Google Play services: the nodes that offer a capability. */
package com.google.android.gms.wearable;

import java.util.Set;

/**
 * Class : CapabilityInfo
 * <p>
 * Description : A capability name and the connected nodes that offer it
 */
public interface CapabilityInfo {

    String getName();

    Set<Node> getNodes();
}
