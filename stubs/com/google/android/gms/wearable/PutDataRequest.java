/* Stand-in for the Wear data layer (play-services-wearable), which works only inside Google Play services: a data item to write. */
package com.google.android.gms.wearable;

import android.net.Uri;

/**
 * Class : PutDataRequest
 * <p>
 * Description : The path and bytes of a data item to write; the writing node fills in the host
 */
public class PutDataRequest {

    private final String path;
    private byte[] data;

    private PutDataRequest(String path) {
        this.path = path;
    }

    public static PutDataRequest create(String path) {
        return new PutDataRequest(path);
    }

    /**
     * @return wear:&lt;path&gt;, with no host
     */
    public Uri getUri() {
        return new Uri.Builder().scheme("wear").path(path).build();
    }

    public byte[] getData() {
        return data;
    }

    public PutDataRequest setData(byte[] data) {
        this.data = data;
        return this;
    }
}
