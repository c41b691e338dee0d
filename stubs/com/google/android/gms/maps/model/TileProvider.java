/* Stand-in for Google Maps (play-services-maps), which draws only inside Google Play services: the source of a tile overlay's images. */
package com.google.android.gms.maps.model;

/**
 * Class : TileProvider
 * <p>
 * Description : Gives the image of each tile of an overlay
 */
public interface TileProvider {

    /**
     * Returned for a tile that has no image.
     */
    Tile NO_TILE = new Tile(-1, -1, null);

    /**
     * @return the tile at column x, row y of zoom level zoom, or NO_TILE
     */
    Tile getTile(int x, int y, int zoom);
}
