/* Stand-in for Google Maps (play-services-maps), which draws only inside Google Play services: what the map view and fragment share. */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Class : MapHandout
 * <p>
 * Description : The GoogleMap of a map view or fragment, handed to each getMapAsync callback on
 * the main looper once its holder is ready; callbacks given before that wait for it.
 */
final class MapHandout {

    final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private boolean ready;

    void setReady(boolean ready) {
        this.ready = ready;
        if (ready) {
            for (OnMapReadyCallback callback : waiting) {
                deliver(callback);
            }
            waiting.clear();
        }
    }

    void getMapAsync(OnMapReadyCallback callback) {
        if (ready) {
            deliver(callback);
        } else {
            waiting.add(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
