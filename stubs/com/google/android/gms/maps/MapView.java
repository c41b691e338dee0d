/* Stand-in for Google Maps (play-services-maps), which draws only inside Google Play services: the map view. */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Class : MapView
 * <p>
 * Description : An empty view in place of the map. getMapAsync hands its GoogleMap to the
 * callback on the main looper once onCreate has been forwarded to the view.
 */
public class MapView extends FrameLayout {

    private final MapHandout handout = new MapHandout();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        handout.setReady(true);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        handout.getMapAsync(callback);
    }

    /**
     * For a run: the GoogleMap this view hands to its callbacks.
     */
    public GoogleMap getMap() {
        return handout.map;
    }
}
