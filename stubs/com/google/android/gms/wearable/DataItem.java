/* Stand-in for the Wear data layer (play-services-wearable), which works only inside Google Play services: a stored data item. */
package com.google.android.gms.wearable;

import android.net.Uri;

/**
 * Class : DataItem
 * <p>
 * Description : A data item: its wear://&lt;node id&gt;&lt;path&gt; Uri and its bytes
 */
public interface DataItem {

    Uri getUri();

    byte[] getData();
}
