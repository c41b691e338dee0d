/*
 * Shows one saved place that the caller hands over through the static place field: a map with a
 * marker on its position, its label or "No name", a count, and statistics loaded from the server.
 * Question and activity statistics are each spread over two columns, alternating left and right.
 * An edit dialog built once in onCreate renames the place. A successful rename updates the model
 * and the title and sets RESULT_OK. The map becomes ready asynchronously, so configure and
 * onMapReady each call configMap only when the other side is in place.
 */
package com.evtevio.happimeter.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evtevio.core.api.callbacks.PlaceStatisticCallback;
import com.evtevio.core.api.callbacks.StringCallback;
import com.evtevio.core.api.models.MyPlaceModel;
import com.evtevio.core.api.models.PlaceStatisticModel;
import com.evtevio.core.api.services.UserPlacesServices;
import com.evtevio.core.customViews.HMLoadingView;
import com.evtevio.core.models.ActivityStatisticModel;
import com.evtevio.core.models.HMDialogBuilder;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.customViews.ActivityStatisticView;
import com.evtevio.happimeter.customViews.HMForm;
import com.evtevio.happimeter.customViews.QuestionStatisticView;

import java.util.ArrayList;

public class MyPlaceDetailActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener, ViewTreeObserver.OnScrollChangedListener {

    /**
     * Must be assigned before this activity starts; onCreate and the callbacks read it. It is gone
     * when the process was restarted, and the screen then closes.
     */
    public static MyPlaceModel place;
    /**
     * Holds the model last passed to setStatisticModel; it stays null until statistics have
     * loaded.
     */
    public PlaceStatisticModel statisticModel;

    private MapView mapView;
    private GoogleMap googleMap;

    private ViewGroup.LayoutParams mapLayoutParams;
    private int mapStartHeight;
    private int mapMinHeight;

    private TextView name;
    private TextView count;

    private LinearLayout statisticsLeft;
    private LinearLayout statisticsRight;

    private View activitiesView;
    private LinearLayout activitiesLeft;
    private LinearLayout activitiesRight;

    private ScrollView statisticsScroll;

    private Dialog editDialog;

    private HMLoadingView loadingView;
    private HMForm nameForm;

    private int mapLastHeight;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing inside onCreate skips onResume and onPause and goes straight to onDestroy,
        // which is why onDestroy checks mapView for null.
        if (place == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_my_place_detail);
        HMUtils.setTranparentStatusBar(this, getWindow(), findViewById(R.id.header_top));

        mapView = findViewById(R.id.map_view);
        mapLayoutParams = mapView.getLayoutParams();
        mapStartHeight = (int) HMUtils.dpToPx(200);
        mapMinHeight = (int) HMUtils.dpToPx(104);
        mapLastHeight = mapStartHeight;

        // MapView needs the activity's lifecycle calls forwarded by hand. onCreate and onResume
        // are sent here, the lifecycle methods below forward the rest, and getMapAsync calls
        // onMapReady once the map exists.
        mapView.onCreate(null);
        mapView.onResume();
        mapView.getMapAsync(this);

        name = findViewById(R.id.name);
        count = findViewById(R.id.mood_count);

        statisticsLeft = findViewById(R.id.statistics_left);
        statisticsRight = findViewById(R.id.statistics_right);

        activitiesView = findViewById(R.id.activities_view);
        activitiesLeft = findViewById(R.id.activities_left);
        activitiesRight = findViewById(R.id.activities_right);

        statisticsScroll = findViewById(R.id.statistics_scroll);
        statisticsScroll.getViewTreeObserver().addOnScrollChangedListener(this);

        loadingView = findViewById(R.id.hm_loading);

        HMDialogBuilder builder = new HMDialogBuilder(this);
        View view = View.inflate(this, R.layout.dialog_edit_place_name, null);
        nameForm  = view.findViewById(R.id.name);
        builder.setView(view);
        builder.setTitle("");
        builder.setNegativeButton("Cancel");
        builder.setNegativeButtonClick(this);
        builder.setPositiveButton("Save");
        builder.setPositiveButtonClick(this);
        editDialog = builder.create();
        // The form is refilled each time the dialog opens, so text from a cancelled edit is
        // replaced by the current label, or emptied when there is none.
        editDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (place.label == null) {
                    nameForm.setText("");
                }
                else {
                    nameForm.setText(place.label);
                }
            }
        });

        // If the map is not ready yet, configure only sets the texts, and onMapReady places the
        // marker later.
        configure();

        loadStatistics();
    }

    private void configure() {
        if (googleMap != null) {
            configMap();
        }

        if (place.label != null) {
            name.setText(place.label);
            name.setTextColor(ContextCompat.getColor(this, R.color.textDark));
        }
        else {
            name.setText("No name");
            name.setTextColor(ContextCompat.getColor(this, R.color.normal));
        }
        // Concatenating with "" makes the count a String rather than an int that setText would
        // read as a resource id.
        count.setText(place.count + "");

    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onScrollChanged() {
    }

    public void closePressed(View v) {
        onBackPressed();
    }

    public void editPressed(View v) {
        editDialog.show();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept so that configure can draw the map if it runs after this. Turning off scroll
        // gestures keeps the map from being dragged away from the place.
        this.googleMap = googleMap;

        googleMap.getUiSettings().setScrollGesturesEnabled(false);
        if (MyPlaceDetailActivity.place != null) {
            configMap();
        }

    }

    private void configMap() {
        LatLng position = new LatLng(place.latitude, place.longitude);
        // Centres on the place at zoom 14. Clearing before addMarker leaves exactly one marker
        // even when configMap runs more than once.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 14.0f));
        googleMap.clear();
        MarkerOptions marker = new MarkerOptions();
        marker.position(position);
        marker.icon(BitmapDescriptorFactory.fromBitmap(HMUtils.getSimpleLocationBitmap(this)));
        googleMap.addMarker(marker);
    }

    private void loadStatistics() {
        loadingView.startAnimation();
        // Both callbacks stop and hide the loading view. On failure only a message shows and both
        // statistics columns stay empty.
        UserPlacesServices.getPlaceStatistic(this, MyPlaceDetailActivity.place.id, new PlaceStatisticCallback() {
            @Override
            public void onSuccess(PlaceStatisticModel statisticModel, ArrayList<ActivityStatisticModel> activities) {
                loadingView.stopAnimation();
                loadingView.setVisibility(View.GONE);
                setStatisticModel(statisticModel);
                setActivities(activities);
            }

            @Override
            public void onFailure(int statusCode, String message) {
                HMDialogBuilder.dialogWithMessage(MyPlaceDetailActivity.this, message);
                loadingView.stopAnimation();
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    public void setStatisticModel(PlaceStatisticModel statisticModel) {
        this.statisticModel = statisticModel;
        QuestionStatisticView questionStat;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // Even indexes go left and odd ones right: five questions put 0, 2 and 4 on the left and 1
        // and 3 on the right. All views share one LayoutParams object.
        for (int i = 0; i < statisticModel.questions.size(); i++) {
            questionStat = new QuestionStatisticView(this);
            questionStat.setModel(statisticModel.questions.get(i));
            questionStat.setLayoutParams(params);
            if (i % 2 == 0) {
                statisticsLeft.addView(questionStat);
            }
            else {
                statisticsRight.addView(questionStat);
            }
        }
    }

    public void setActivities(ArrayList<ActivityStatisticModel> activities) {
        // With no activities, the section is never made visible and stays as the layout sets it.
        if (activities == null || activities.size() <= 0) {
            return;
        }

        ActivityStatisticView activityStat;

        activitiesView.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        for (int i = 0; i < activities.size(); i++) {
            activityStat = new ActivityStatisticView(this);
            activityStat.setActivityStatistic(activities.get(i));
            activityStat.setLayoutParams(params);
            if (i % 2 == 0) {
                activitiesLeft.addView(activityStat);
            }
            else {
                activitiesRight.addView(activityStat);
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Both dialog buttons were given this activity as their listener, and the view id tells
        // them apart.
        if (v.getId() == R.id.cancelaBtn) {
            editDialog.dismiss();
        }
        else if (v.getId() == R.id.confirmaBtn) {
            final String nameString = nameForm.getText().trim();
            // Trimming makes an all-space name count as empty. In that case the dialog stays open
            // and shows an error on the form.
            if (nameString.length() == 0) {
                nameForm.setError("Enter a valid name");
                nameForm.requestFocus();
                return;
            }
            editDialog.dismiss();
            HMUtils.showIndicator(this);
            // The dialog is already closed and the indicator shown, so each callback must dismiss
            // the indicator itself.
            UserPlacesServices.setPlaceLabel(this, MyPlaceDetailActivity.place.id, nameString, new StringCallback() {
                @Override
                public void onSuccess(String message) {
                    HMUtils.dismissIndicator();
                    HMDialogBuilder.dialogWithMessage(MyPlaceDetailActivity.this, message);
                    // Updating the static model makes the next opening of the dialog show the new
                    // name. setResult(RESULT_OK) tells the starting screen, once this one closes,
                    // that the place was renamed.
                    place.label = nameString;
                    MyPlaceDetailActivity.this.name.setText(nameString);
                    MyPlaceDetailActivity.this.name.setTextColor(ContextCompat.getColor(MyPlaceDetailActivity.this, R.color.textDark));
                    MyPlaceDetailActivity.this.setResult(RESULT_OK);
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    // On failure, the label and title stay unchanged, and the user has to open the
                    // dialog again to retry.
                    HMUtils.dismissIndicator();
                    HMDialogBuilder.dialogWithMessage(MyPlaceDetailActivity.this, message);
                }
            });
        }
    }
}
