/* Stand-in for the Wear data layer (play-services-wearable), which works only inside Google Play services: finds nodes by capability. */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

/**
 * Class : CapabilityClient
 * <p>
 * Description : Finds the connected nodes that offer a capability, and tells listeners when that
 * set changes. Every connected node is reachable, so both filters give the same nodes.
 */
public class CapabilityClient {

    public static final int FILTER_ALL = 0;
    public static final int FILTER_REACHABLE = 1;

    /**
     * Told the new CapabilityInfo of a capability whose nodes changed.
     */
    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    CapabilityClient() {
    }

    public Task<CapabilityInfo> getCapability(String capability, int nodeFilter) {
        return Tasks.forResult(WearableStandIn.capabilityInfo(capability));
    }

    /**
     * @return a task giving, for each capability some connected node offers, its CapabilityInfo
     */
    public Task<Map<String, CapabilityInfo>> getAllCapabilities(int nodeFilter) {
        return Tasks.forResult(WearableStandIn.allCapabilities());
    }

    public Task<Void> addListener(OnCapabilityChangedListener listener, String capability) {
        WearableStandIn.addCapabilityListener(listener, capability);
        return Tasks.forResult(null);
    }

    /**
     * Removes the listener from every capability.
     *
     * @return a task giving true when it was registered
     */
    public Task<Boolean> removeListener(OnCapabilityChangedListener listener) {
        return Tasks.forResult(WearableStandIn.removeCapabilityListener(listener, null));
    }

    public Task<Boolean> removeListener(OnCapabilityChangedListener listener, String capability) {
        return Tasks.forResult(WearableStandIn.removeCapabilityListener(listener, capability));
    }
}
