/* Stand-in for Google Maps (play-services-maps), which draws only inside Google Play services: the map fragment. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Class : SupportMapFragment
 * <p>
 * Description : A fragment showing an empty view in place of the map. getMapAsync hands its
 * GoogleMap to the callback on the main looper once the fragment's view exists.
 */
public class SupportMapFragment extends Fragment {

    private final MapHandout handout = new MapHandout();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handout.setReady(true);
    }

    @Override
    public void onDestroyView() {
        handout.setReady(false);
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        handout.getMapAsync(callback);
    }

    /**
     * For a run: the GoogleMap this fragment hands to its callbacks.
     */
    public GoogleMap getMap() {
        return handout.map;
    }
}
