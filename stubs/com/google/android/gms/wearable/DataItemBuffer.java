/* Stand-in for the Wear data layer (play-services-wearable), which works only inside Google Play services: the data items a query found. */
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class : DataItemBuffer
 * <p>
 * Description : The data items found by DataClient.getDataItems
 */
public class DataItemBuffer implements Iterable<DataItem> {

    private final List<DataItem> items;

    DataItemBuffer(List<DataItem> items) {
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    public DataItem get(int position) {
        return items.get(position);
    }

    @Override
    public Iterator<DataItem> iterator() {
        return items.iterator();
    }

    public void release() {
    }
}
