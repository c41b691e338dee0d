/* Stand-in for Google Maps (play-services-maps), which draws only inside Google Play services: a camera move. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Class : CameraUpdate
 * <p>
 * Description : A camera move made by CameraUpdateFactory: to a point and zoom, or onto a box
 */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
