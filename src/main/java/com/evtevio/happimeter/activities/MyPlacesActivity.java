/*
 * Shows the user's places in a two-column grid. The adapter loads them and reports back through
 * the listener callbacks, which show and hide a progress indicator. When loading ends, an empty
 * list reveals an inline explanation; otherwise a banner dialog may appear once. Tapping a place
 * hands it to the detail screen through a static field and opens it with shared-element
 * transitions. Remove and activate requests go to the server, and the adapter is changed only
 * after the server reports success, while two tab handlers switch the grid between active and
 * removed places.
 */
package com.evtevio.happimeter.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.core.api.callbacks.StringCallback;
import com.evtevio.core.api.models.MyPlaceModel;
import com.evtevio.core.api.services.UserPlacesServices;
import com.evtevio.core.models.HMDialogBuilder;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.adapters.MyPlaceAdapter;
import com.evtevio.happimeter.dialogs.BannerDialog;
import com.evtevio.happimeter.utils.PreferenceData;
import com.jaeger.library.StatusBarUtil;

public class MyPlacesActivity extends AppCompatActivity implements MyPlaceAdapter.MyplaceAdapterListener {

    /**
     * Request code linking the startActivityForResult call in didSelectPlace to the check in
     * onActivityResult.
     */
    private static final int PLACE_DETAIL = 1;

    private RecyclerView recyclerView;
    private MyPlaceAdapter adapter;
    private View placeExplanation;

    private View activeLine;
    private View removedLine;

    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_places);
        StatusBarUtil.setTranslucent(this, 0);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new MyPlaceAdapter(this, this);
        recyclerView.setAdapter(adapter);

        placeExplanation = findViewById(R.id.places_explanation);
        activeLine = findViewById(R.id.active_line);
        removedLine = findViewById(R.id.removed_line);

        // Runs only after placeExplanation is assigned, because didEndLoadingPlaces reads that
        // view when loading finishes.
        adapter.loadPlaces();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only redraws the adapter's current items; nothing is fetched from the server again.
        if (requestCode == PLACE_DETAIL && resultCode==Activity.RESULT_OK) {
            adapter.notifyDataSetChanged();
        }
    }

    public void closePressed (View sender) {
        onBackPressed();
    }

    @Override
    public void didStartLoadingPlaces () {
        HMUtils.showIndicator(this);
    }

    @Override
    public void didEndLoadingPlaces (String error) {
        HMUtils.dismissIndicator();
        // An error still falls through to the empty check below, so a failed load with no items
        // also shows the explanation.
        if (error!=null) HMDialogBuilder.dialogWithMessage(this, error);
        // With no places the explanation is shown inline and the banner flag is cleared, so the
        // dialog does not also appear on a later visit that has places.
        if (adapter.getItemCount()==0) {
            PreferenceData.setShowMyPlacesExplanation(false);
            placeExplanation.setVisibility(View.VISIBLE);
        } else if (PreferenceData.showMyPlacesExplanation()) {
            showMyPlacesDialog();
        }
    }

    @Override
    public void didSelectPlace (MyPlaceModel place, MyPlaceAdapter.MyPlaceViewHolder viewHolder) {
        // The place travels through a static field rather than intent extras, so it must be set
        // before the detail screen starts.
        MyPlaceDetailActivity.place = place;
        Intent intent = new Intent(this, MyPlaceDetailActivity.class);
        // The names "map", "name" and "count" must match the transition names of the shared views
        // in the detail screen, or those views will not animate across.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(viewHolder.mapView, "map"),
                Pair.create(viewHolder.placeName, "name"),
                Pair.create(viewHolder.moodCount, "count")
        );
        startActivityForResult(intent, PLACE_DETAIL, options.toBundle());

    }

    @Override
    public void didRemovePlace (final MyPlaceModel place) {
        HMUtils.showIndicator(this);
        UserPlacesServices.removePlace(this, place.id, new StringCallback() {
            @Override
            public void onSuccess(String string) {
                HMUtils.dismissIndicator();
                HMDialogBuilder.dialogWithMessage(MyPlacesActivity.this, string);
                // The adapter changes only on success; on failure the grid keeps the place where
                // it was.
                adapter.removePlace(place);
            }

            @Override
            public void onFailure(int code, String errorString) {
                HMUtils.dismissIndicator();
                HMDialogBuilder.dialogWithMessage(MyPlacesActivity.this, errorString);
            }
        });
    }

    @Override
    public void didActivatePlace (final MyPlaceModel place) {
        HMUtils.showIndicator(this);
        UserPlacesServices.activatePlace(this, place.id, new StringCallback() {
            @Override
            public void onSuccess(String string) {
                HMUtils.dismissIndicator();
                HMDialogBuilder.dialogWithMessage(MyPlacesActivity.this, string);
                // As with removal, the local state follows the server reply and is not changed up
                // front.
                adapter.activatePlace(place);
            }

            @Override
            public void onFailure(int code, String errorString) {
                HMUtils.dismissIndicator();
                HMDialogBuilder.dialogWithMessage(MyPlacesActivity.this, errorString);
            }
        });
    }

    private void showMyPlacesDialog () {
        // The flag is cleared before the dialog shows, so the banner appears only once.
        PreferenceData.setShowMyPlacesExplanation(false);
        BannerDialog dialog = BannerDialog.create(this);
        dialog.setImage(R.drawable.places_image)
              .setText("Keep entering your mood to collect places and see how you feel when you are there")
              .setFirstButton("Ok", null)
              .show();
    }

    /**
     * Active tab: the adapter hides removed places and the underline moves under this tab.
     */
    public void activePressed (final View sender) {
        adapter.setShowRemove(false);
        activeLine.setVisibility(View.VISIBLE);
        removedLine.setVisibility(View.GONE);
    }

    /**
     * Removed tab: the mirror of activePressed, with the adapter showing removed places.
     */
    public void removedPressed (final View sender) {
        adapter.setShowRemove(true);
        activeLine.setVisibility(View.GONE);
        removedLine.setVisibility(View.VISIBLE);
    }
}
