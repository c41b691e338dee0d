/* Stand-in for Google Maps (play-services-maps), which draws only inside Google Play services: one image tile of a tile overlay. */
package com.google.android.gms.maps.model;

/**
 * Class : Tile
 * <p>
 * Description : A tile image: its size in pixels and its encoded (e.g. PNG) bytes
 */
public final class Tile {

    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
