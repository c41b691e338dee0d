/* Stand-in for Google Maps (play-services-maps), which draws only inside Google Play services: a marker on a map. */
package com.google.android.gms.maps.model;

/**
 * Class : Marker
 * <p>
 * Description : A marker added to a map, with the values its options had when it was added
 */
public final class Marker {

    private final LatLng position;
    private final BitmapDescriptor icon;
    private final String title;
    private final String snippet;

    /**
     * Made by GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
