/*
 * Shows the moods grouped in one map marker container: a place name looked up from the container's
 * center, one row per mood, and a chart fed with the container and the predictions.
 * show(container, predictions) stores the predictions, rebuilds the content through configure only
 * when a different container is passed, and then opens the dialog. Opening is skipped while no
 * container is set; otherwise the list scrolls to the top and the rows animate in one after
 * another.
 */
package com.evtevio.happimeter.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.evtevio.core.api.models.MoodModel;
import com.evtevio.core.api.models.SimpleClassifierPredictionModel;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.core.utils.PlacesUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.customViews.MoodChartView;
import com.evtevio.happimeter.customViews.MoodRowView;
import com.evtevio.happimeter.utils.MoodMarkerContainer;

import java.util.ArrayList;

public class MoodContainerDialog extends Dialog implements View.OnClickListener {
    /**
     * The identity of this object decides whether configure rebuilds the views; passing the same
     * instance again reuses the existing rows.
     */
    private MoodMarkerContainer.MoodContainer container;
    private ArrayList<SimpleClassifierPredictionModel> predictions;

    /**
     * Mirrors the row views added to moodList, in order, so animateOpen can reach them.
     */
    private ArrayList<MoodRowView> rows;

    private ScrollView scrollView;
    private TextView locationText;
    private LinearLayout moodList;
    private MoodChartView chartView;

    public MoodContainerDialog(Context context) {
        super(context);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.dialog_mood_container, null);
        layout.findViewById(R.id.close_button).setOnClickListener(this);
        layout.findViewById(R.id.header).setOnClickListener( this );
        scrollView = layout.findViewById( R.id.scrollView );
        locationText = layout.findViewById( R.id.location_text );
        moodList = layout.findViewById( R.id.mood_list );
        chartView = layout.findViewById( R.id.chart_view );

        rows = new ArrayList<>();

        setContentView( layout );
        setCancelable( true );

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // A fraction of the screen's width, as the window expects
        layoutParams.horizontalMargin = HMUtils.dpToPx( 24 ) / getContext().getResources().getDisplayMetrics().widthPixels;
        getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onClick(View view) {
        if ( view.getId() == R.id.close_button ) {
            dismiss();
        } else if ( view.getId() == R.id.header ) {
            scrollView.fullScroll( ScrollView.FOCUS_UP );
        }
    }

    @Override
    public void show() {
        // Without a container there is nothing to show, so both overloads leave the dialog hidden.
        if ( container != null ) {
            scrollView.fullScroll( ScrollView.FOCUS_UP );

            super.show();

            animateOpen();
        }
    }

    public void show( MoodMarkerContainer.MoodContainer moodContainer, ArrayList<SimpleClassifierPredictionModel> predictions ) {
        // Predictions are stored on each call but reach the chart only in configure, which runs
        // only when the container changes.
        this.predictions = predictions;

        if ( container != moodContainer ) {
            container = moodContainer;

            configure();
        }

        show();
    }

    private void configure() {
        // Clearing both the layout and rows keeps them in step before the new rows are added.
        moodList.removeAllViews();
        rows.clear();

        searchForLocation();

        if ( container != null ) {
            ArrayList<MoodModel> models = container.getModels();

            // One params object is shared by all rows: full width, wrapped height, weight 1.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f );
            for ( int i = 0; i < models.size(); i++ ) {
                MoodRowView row = new MoodRowView( getContext() );
                row.setModel(models.get(i));
                row.setLayoutParams( layoutParams );
                moodList.addView(row);
                rows.add(row);
            }
        }

        // Reached for a null container as well, so the chart then receives null too.
        chartView.setContainer( container );
        chartView.setPredictions( predictions );
    }

    private void animateOpen() {
        // Each row starts 100 later than the one before: three rows get delays of 100, 200 and
        // 300.
        int delay = 100;
        for ( int i = 0; i < rows.size(); i++ ) {
            rows.get(i).animate( delay );
            delay += 100;
        }
    }

    private void searchForLocation() {
        if ( container == null ) {
            locationText.setText(R.string.NO_LOCATION);
        } else {
            // This placeholder shows until the lookup calls back with an address or an error
            // message, either of which replaces it.
            locationText.setText(R.string.SEARCHING_LOCATION);

            LatLng latLng = container.getCenterLatLng();

            Location location = new Location("");
            location.setLatitude( latLng.latitude );
            location.setLongitude( latLng.longitude );

            PlacesUtils.findPlaceWithLocation(getContext(), location, new PlacesUtils.PlacesUtilsCallback() {
                @Override
                public void didUpdateLocation(Location location, String address) {
                    locationText.setText(address);
                }

                @Override
                public void didFailUpdatingLocation(String errorMsg) {
                    locationText.setText(errorMsg);
                }
            });
        }
    }
}
