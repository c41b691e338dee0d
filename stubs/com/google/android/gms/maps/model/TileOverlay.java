/* Stand-in for Google Maps (play-services-maps), which draws only inside Google Play services: a tile overlay on a map. */
package com.google.android.gms.maps.model;

/**
 * Class : TileOverlay
 * <p>
 * Description : A tile overlay added to a map
 */
public final class TileOverlay {

    private final TileProvider tileProvider;

    /**
     * Made by GoogleMap.addTileOverlay.
     */
    public TileOverlay(TileOverlayOptions options) {
        this.tileProvider = options.getTileProvider();
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
