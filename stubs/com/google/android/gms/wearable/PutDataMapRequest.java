/* Stand-in for the Wear data layer (play-services-wearable), which works only inside Google Play services: a data item to write, built as a DataMap. */
package com.google.android.gms.wearable;

/**
 * Class : PutDataMapRequest
 * <p>
 * Description : A path and a DataMap to fill, turned into a PutDataRequest
 */
public class PutDataMapRequest {

    private final String path;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    /**
     * @return a request holding the path and the DataMap's current content
     */
    public PutDataRequest asPutDataRequest() {
        return PutDataRequest.create(path).setData(dataMap.toByteArray());
    }
}
