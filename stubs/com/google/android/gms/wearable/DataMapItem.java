/* Stand-in for the Wear data layer (play-services-wearable), which works only inside Google Play services: a data item read as a DataMap. */
package com.google.android.gms.wearable;

/**
 * Class : DataMapItem
 * <p>
 * Description : A data item's bytes read back as a DataMap
 */
public class DataMapItem {

    private final DataMap dataMap;

    private DataMapItem(DataMap dataMap) {
        this.dataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem dataItem) {
        return new DataMapItem(DataMap.fromByteArray(dataItem.getData()));
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
