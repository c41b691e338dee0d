/* Stand-in for Google Maps (play-services-maps), which draws only inside Google Play services: makes marker images. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Class : BitmapDescriptorFactory
 * <p>
 * Description : Makes marker images
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
