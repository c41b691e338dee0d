/* Stand-in for the Wear data layer (play-services-wearable), which works only inside Google Play services: a change of a data item. */
package com.google.android.gms.wearable;

/**
 * Class : DataEvent
 * <p>
 * Description : A data item that was changed or deleted
 */
public interface DataEvent {

    int TYPE_CHANGED = 1;
    int TYPE_DELETED = 2;

    int getType();

    DataItem getDataItem();
}
