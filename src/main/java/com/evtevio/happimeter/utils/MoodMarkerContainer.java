/*
 * Groups mood entries into location clusters and draws them on a Google Map, either as one marker
 * per cluster or as three single-colour heat maps for sad, normal and happy entries. configure()
 * rebuilds the clusters: each entry with a location joins the first cluster whose centre is within
 * NEAR_DISTANCE, or starts a new one. build() then gives every cluster a marker icon and a random
 * snippet id. drawOnMap, toggleView, showHeatMap and showMoods each clear the map and redraw from
 * the current clusters, and record which mode is shown. Snippets let a tapped marker be traced
 * back to its cluster, and the map bounds are cached until the next configure().
 */
package com.evtevio.happimeter.utils;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.heatmaps.Gradient;
import com.google.maps.android.heatmaps.HeatmapTileProvider;
import com.evtevio.core.api.models.MoodModel;
import com.evtevio.core.utils.MoodAnswersUtils;
import com.evtevio.core.utils.MoodModelUtils;
import com.evtevio.happimeter.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MoodMarkerContainer {

    private ArrayList<MoodContainer> containers;
    private LatLngBounds bounds;
    /**
     * Distance in meters, as measured by SphericalUtil, within which a location joins an existing
     * cluster.
     */
    private static final double NEAR_DISTANCE = 200.0;
    /**
     * Starts false, so drawOnMap shows markers until a heat map has been drawn.
     */
    private boolean showingHeatMap;
    private Context mContext;

    /**
     * Shared by all instances and created only by the first constructor, so their colours come
     * from that first context. Each one uses a single colour starting at intensity 0.1.
     */
    private static Gradient gHappy;
    private static Gradient gNormal;
    private static Gradient gSad;

    public MoodMarkerContainer(Context context) {
        mContext = context;
        containers = new ArrayList<>();

        if (gHappy == null) {
            float[] startPoints = {0.1f};
            int[] happyColor = {ContextCompat.getColor(context, R.color.happy)};
            gHappy = new Gradient(happyColor, startPoints);

            int[] normalColor = {ContextCompat.getColor(context, R.color.normal)};
            gNormal = new Gradient(normalColor, startPoints);

            int[] sadColor = {ContextCompat.getColor(context, R.color.sad)};
            gSad = new Gradient(sadColor, startPoints);
        }
    }

    public class MoodContainer {
        /**
         * This is not a true average. Each addModel moves the centre halfway toward the new point,
         * so later entries weigh more. For example, points at 0 m, 100 m and 200 m along a line
         * give a centre at 50 m, then 125 m.
         */
        LatLng centerLatLng;
        /**
         * Sum of the happiness scores; build() divides it by the model count.
         */
        int happinessSum = 0;
        /**
         * Both stay null until build() runs, so markers can only be drawn after configure().
         */
        MarkerOptions markerOptions;
        String snippetCode;

        /**
         * Every model is added here and to exactly one of the three location lists below, so the
         * three lists together are the same size as this one.
         */
        ArrayList<MoodModel> models = new ArrayList<>();
        ArrayList<LatLng> modelsHappyLocation = new ArrayList<>();
        ArrayList<LatLng> modelsNormalLocation = new ArrayList<>();
        ArrayList<LatLng> modelsSadLocation = new ArrayList<>();

        public MoodContainer(MoodModel model) {
            addModel(model);
        }

        /**
         * The constructor always adds one model, so the division never sees zero. For example,
         * scores 2, 2 and 1 give 5 / 3 = 1.
         */
        public void build() {
            // Integer division truncates the mean score.
            Bitmap bitmap = MoodModelUtils.getBitmapForMood(mContext, (happinessSum / models.size()));
            // A fresh id is made on every build, so snippets from an earlier configure() no longer
            // match in containerForSnippet.
            snippetCode = UUID.randomUUID().toString();

            markerOptions = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .position(centerLatLng)
                    .snippet(snippetCode);
        }

        /**
         * Checks if LatLng is near container
         *
         * @param latLng The LatLng
         * @return true if is near, false otherwise
         */
        public boolean isNear(LatLng latLng) {
            // Measured from the current, shifting centre, so the same point can fall in or out of
            // range depending on what was added before it.
            return SphericalUtil.computeDistanceBetween(this.centerLatLng, latLng) <= NEAR_DISTANCE;
        }

        public void addModel(MoodModel model) {
            if (this.centerLatLng != null) {
                // Halfway point along the great circle between the old centre and the new point.
                this.centerLatLng = SphericalUtil.interpolate(this.centerLatLng, model.getLatLng(), 0.5);
            } else {
                this.centerLatLng = model.getLatLng();
            }

            models.add(model);
            // A score of 0 counts as sad and 1 as normal. Any other value, including ones above 1,
            // is treated as happy.
            int moodHappiness = MoodAnswersUtils.moodHappness(model);
            happinessSum += moodHappiness;
            if (moodHappiness == 0) {
                modelsSadLocation.add(model.getLatLng());
            } else if (moodHappiness == 1) {
                modelsNormalLocation.add(model.getLatLng());
            } else {
                modelsHappyLocation.add(model.getLatLng());
            }
        }

        public LatLng getCenterLatLng() {
            return centerLatLng;
        }

        public ArrayList<MoodModel> getModels() {
            return models;
        }

        public ArrayList<LatLng> getModelsHappyLocation() {
            return modelsHappyLocation;
        }

        public ArrayList<LatLng> getModelsNormalLocation() {
            return modelsNormalLocation;
        }

        public ArrayList<LatLng> getModelsSadLocation() {
            return modelsSadLocation;
        }
    }

    /**
     * Mounts containers to present the moods
     *
     * @param models The list of models
     */
    public void configure(ArrayList<MoodModel> models) {
        // Clearing bounds forces getContainerBounds to recompute from the new clusters.
        containers.clear();
        bounds = null;

        if (models == null) {
            return;
        }

        // Clustering is greedy and depends on input order: the first entry in an area sets the
        // starting centre, and later entries go to the first cluster that is near enough.
        for (int i = 0; i < models.size(); i++) {
            MoodModel model = models.get(i);
            // ignore null location
            if (model.getLatLng() == null) {
                continue;
            }

            MoodContainer container = nearContainer(model.getLatLng());
            if (container == null) {
                container = new MoodContainer(model);
                containers.add(container);

            } else {
                container.addModel(model);
            }
        }

        // Built only after all entries are placed, so the icon uses the final score sum and the
        // marker uses the final centre.
        for (int i = 0; i < containers.size(); i++) {
            containers.get(i).build();
        }
    }

    /**
     * Finds the container for the LatLng
     *
     * @param latLng The LatLng
     * @return the container if LatLng is near
     */
    private MoodContainer nearContainer(LatLng latLng) {
        for (int i = 0; i < containers.size(); i++) {
            if (containers.get(i).isNear(latLng)) {
                return containers.get(i);
            }
        }

        return null;
    }

    /**
     * Redraws in whichever mode was last shown, for example after configure() has replaced the
     * clusters.
     */
    public void drawOnMap(GoogleMap googleMap) {
        if (showingHeatMap) {
            showHeatMap(googleMap);
        } else {
            showMoods(googleMap);
        }
    }

    /**
     * Show heat map with happy/normal/sad locations
     *
     * @param googleMap The Map
     */
    public void showHeatMap(@NonNull GoogleMap googleMap) {
        // Removes earlier markers and tile overlays so the two modes never overlap.
        googleMap.clear();

        List<LatLng> latLngArrayListHappy = new ArrayList<>();
        List<LatLng> latLngArrayListNormal = new ArrayList<>();
        List<LatLng> latLngArrayListSad = new ArrayList<>();

        for (int x = 0; x < containers.size(); x++) {
            latLngArrayListHappy.addAll(containers.get(x).getModelsHappyLocation());
            latLngArrayListNormal.addAll(containers.get(x).getModelsNormalLocation());
            latLngArrayListSad.addAll(containers.get(x).getModelsSadLocation());
        }

        // Empty lists are skipped because the heat map builder does not accept an empty data set.
        if (latLngArrayListHappy.size() > 0) {
            HeatmapTileProvider happyTile = new HeatmapTileProvider.Builder()
                    .data(latLngArrayListHappy)
                    .radius(30)
                    .gradient(gHappy)
                    .build();

            googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(happyTile));
        }

        if (latLngArrayListNormal.size() > 0) {
            HeatmapTileProvider normalTile = new HeatmapTileProvider.Builder()
                    .data(latLngArrayListNormal)
                    .radius(30)
                    .gradient(gNormal)
                    .build();

            googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(normalTile));
        }

        if (latLngArrayListSad.size() > 0) {
            HeatmapTileProvider sadTile = new HeatmapTileProvider.Builder()
                    .data(latLngArrayListSad)
                    .radius(30)
                    .gradient(gSad)
                    .build();

            googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(sadTile));
        }

        // Set after drawing, so drawOnMap and toggleView see heat-map mode from now on.
        showingHeatMap = true;
    }

    public boolean isShowingHeatMap() {
        return showingHeatMap;
    }

    /**
     * Switches to the opposite mode. Both branches clear the map first.
     */
    public void toggleView(GoogleMap googleMap) {
        if (showingHeatMap) {
            showMoods(googleMap);
        } else {
            showHeatMap(googleMap);
        }
    }

    /**
     * Show the moods in the Map
     *
     * @param googleMap The Map
     */
    public void showMoods(@NonNull GoogleMap googleMap) {
        googleMap.clear();

        for (int i = 0; i < containers.size(); i++) {
            googleMap.addMarker(containers.get(i).markerOptions);
        }

        // Set after drawing, so drawOnMap and toggleView see marker mode from now on.
        showingHeatMap = false;
    }

    /**
     * Indices follow the order in which configure() created the clusters. An index at or past the
     * end returns null.
     */
    public LatLng markerPositionAtIndex(int index) {
        if (index < containers.size()) {
            return containers.get(index).centerLatLng;
        } else {
            return null;
        }
    }

    public MoodContainer containerForSnippet(String snippet) {
        for (int i = 0; i < containers.size(); i++) {
            // Exact string match against the id made in build(). The first match is returned, and
            // null is returned when no cluster matches.
            if (containers.get(i).snippetCode.compareTo(snippet) == 0) {
                return containers.get(i);
            }
        }
        return null;
    }

    public LatLngBounds getContainerBounds() {
        if (containers.size() == 0) {
            return null;
        }

        // The bounds cover the cluster centres only, not the individual entry locations, so some
        // entries can lie outside them.
        if (bounds == null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (MoodContainer container : containers) {
                builder.include(container.centerLatLng);
            }
            bounds = builder.build();
        }

        return bounds;
    }
}
