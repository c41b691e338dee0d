/* Replacement for the unserved library MPAndroidChart (com.github.mikephil.charting): one point of a data set. */
package com.github.mikephil.charting.data;

/**
 * Class : Entry
 * <p>
 * Description : A chart point (x, y)
 */
public class Entry {

    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
