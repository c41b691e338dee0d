/* Stand-in for Google Maps (play-services-maps), which draws only inside Google Play services: where the map's camera looks. */
package com.google.android.gms.maps.model;

/**
 * Class : CameraPosition
 * <p>
 * Description : The point at the centre of the map and the zoom level
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
