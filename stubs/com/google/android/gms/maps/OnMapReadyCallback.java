/* Stand-in for Google Maps (play-services-maps), which draws only inside Google Play services: told when a map can be used. */
package com.google.android.gms.maps;

/**
 * Class : OnMapReadyCallback
 * <p>
 * Description : Handed the GoogleMap once it can be used
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
