/* Stand-in for the Wear data layer (play-services-wearable), which works only inside Google Play services: a device of the Wear network. */
package com.google.android.gms.wearable;

/**
 * Class : Node
 * <p>
 * Description : A device of the Wear network: this phone or a paired watch
 */
public interface Node {

    String getId();

    String getDisplayName();

    boolean isNearby();
}
