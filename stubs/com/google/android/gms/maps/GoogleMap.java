/* Stand-in for Google Maps (play-services-maps), which draws only inside Google Play services: the map object, keeping what the app puts on it. */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Class : GoogleMap
 * <p>
 * Description : Keeps the markers, tile overlays, camera position, padding and listeners it is
 * given; nothing is drawn. A run reads them with getMarkers, getTileOverlays and
 * getCameraPosition, and taps a marker with performMarkerClick.
 */
public final class GoogleMap {

    /**
     * Told when a marker is tapped. Returning true consumes the tap; false lets the map show the
     * marker's info window.
     */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /**
     * Gives the view of a marker's info window: getInfoWindow for the whole window, or, when that
     * returns null, getInfoContents for its contents.
     */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0f);
    private OnMarkerClickListener onMarkerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindowView;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        tileOverlays.add(overlay);
        return overlay;
    }

    /**
     * Removes every marker and tile overlay, and closes the info window. Listeners and camera
     * stay.
     */
    public void clear() {
        markers.clear();
        tileOverlays.clear();
        infoWindowMarker = null;
        infoWindowView = null;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * A box move centres on the box and keeps the zoom level.
     */
    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            cameraPosition = new CameraPosition(update.bounds.getCenter(), cameraPosition.zoom);
        } else {
            cameraPosition = new CameraPosition(update.target, update.zoom);
        }
    }

    /**
     * Moves at once, as moveCamera.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * For a run: the markers on the map, in the order added.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * For a run: the tile overlays on the map, in the order added.
     */
    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<>(tileOverlays);
    }

    /**
     * For a run: taps a marker. The marker click listener is called; unless it returns true, the
     * marker's info window opens, its view taken from the InfoWindowAdapter.
     *
     * @param marker a marker on this map
     * @return what the click listener returned (false when there is none)
     */
    public boolean performMarkerClick(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return true;
        }
        infoWindowMarker = marker;
        infoWindowView = null;
        if (infoWindowAdapter != null) {
            infoWindowView = infoWindowAdapter.getInfoWindow(marker);
            if (infoWindowView == null) {
                infoWindowView = infoWindowAdapter.getInfoContents(marker);
            }
        }
        return false;
    }

    /**
     * For a run: the marker whose info window is open, or null.
     */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /**
     * For a run: the view the InfoWindowAdapter gave for the open info window, or null.
     */
    public View getInfoWindowView() {
        return infoWindowView;
    }
}
