/* Stand-in for Google Maps (play-services-maps), which draws only inside Google Play services: the map's gesture settings. */
package com.google.android.gms.maps;

/**
 * Class : UiSettings
 * <p>
 * Description : Which gestures the map answers
 */
public final class UiSettings {

    private boolean scrollGesturesEnabled = true;

    UiSettings() {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        this.scrollGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }
}
