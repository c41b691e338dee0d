/* Stand-in for Google Maps (play-services-maps), which draws only inside Google Play services: a marker image. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Class : BitmapDescriptor
 * <p>
 * Description : The image of a marker
 */
public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
