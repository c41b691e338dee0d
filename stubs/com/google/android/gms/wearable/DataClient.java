/* Stand-in for the Wear data layer (play-services-wearable), which works only inside Google Play services: reads and writes data items. */
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Class : DataClient
 * <p>
 * Description : Reads and writes the data items of the in-process data layer as this phone's
 * node. A query Uri with no host matches the path on every node.
 */
public class DataClient {

    /**
     * The Uri's path must equal the item's path.
     */
    public static final int FILTER_LITERAL = 0;

    /**
     * The item's path must start with the Uri's path.
     */
    public static final int FILTER_PREFIX = 1;

    DataClient() {
    }

    /**
     * Stores the item as wear://phone&lt;path&gt;, replacing an earlier one.
     *
     * @return a task giving the stored item
     */
    public Task<DataItem> putDataItem(PutDataRequest request) {
        return Tasks.forResult(WearableStandIn.put(WearableStandIn.LOCAL_NODE_ID, request));
    }

    /**
     * @return a task giving the item, or null when there is none
     */
    public Task<DataItem> getDataItem(Uri uri) {
        return Tasks.forResult(WearableStandIn.getDataItem(uri));
    }

    /**
     * @return a task giving every item whose Uri matches
     */
    public Task<DataItemBuffer> getDataItems(Uri uri) {
        return Tasks.forResult(new DataItemBuffer(WearableStandIn.find(uri, FILTER_LITERAL)));
    }

    public Task<Integer> deleteDataItems(Uri uri) {
        return deleteDataItems(uri, FILTER_LITERAL);
    }

    /**
     * @return a task giving the number of items deleted
     */
    public Task<Integer> deleteDataItems(Uri uri, int filterType) {
        return Tasks.forResult(WearableStandIn.delete(uri, filterType));
    }
}
