/* Stand-in for Google Maps (play-services-maps), which draws only inside Google Play services: the description of a tile overlay to add. */
package com.google.android.gms.maps.model;

/**
 * Class : TileOverlayOptions
 * <p>
 * Description : The tile provider of an overlay to add to a map
 */
public final class TileOverlayOptions {

    private TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
