/*
 * Shows the user's custom activities in a three-column grid and opens the detail screen to create
 * or edit one. The adapter does the loading and reports back through the listener methods, which
 * toggle the loading view and show any error in a dialog. Editing hands the chosen model to
 * CustomActivityDetailActivity through its static field before starting it. Both the add and edit
 * paths start the detail screen for a result, and a RESULT_OK return makes the adapter load again.
 */
package com.evtevio.happimeter.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.core.api.models.ActivityModel;
import com.evtevio.core.customViews.HMLoadingView;
import com.evtevio.core.models.HMDialogBuilder;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.adapters.CustomActivitiesAdapter;
import com.evtevio.happimeter.customViews.RoundButtonView;
import com.jaeger.library.StatusBarUtil;

public class CustomActivitiesActivity extends AppCompatActivity implements CustomActivitiesAdapter.CustomActivitiesAdapterListener {

    private CustomActivitiesAdapter adapter;
    private RecyclerView recyclerView;

    private RoundButtonView addButton;
    private HMLoadingView loading;

    /**
     * One request code serves both the add and the edit launch, because onActivityResult looks
     * only at resultCode.
     */
    private static final int ACTIVITY_DETAIL = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_activities);
        StatusBarUtil.setTranslucent(this, 0);

        addButton = findViewById(R.id.add_button);
        addButton.showDelayed(100);
        loading = findViewById(R.id.loading);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new CustomActivitiesAdapter(this, this);
        recyclerView.setAdapter(adapter);
        // The first load runs here; didStartLoading and didEndLoading are called around it through
        // the listener passed above.
        adapter.load();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The detail screen sets RESULT_OK after each successful save, enable or disable, so any
        // of those triggers a full reload.
        if(resultCode == RESULT_OK){
            adapter.load();
        }
    }

    public void closePressed(View v){
        onBackPressed();
    }

    public void addPressed(View v){
        Intent i = new Intent(this, CustomActivityDetailActivity.class);
        // The add button's card is paired with the transition name "background" so it animates
        // into the detail screen.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair.create(addButton.getCard(), "background"));
        startActivityForResult(i, ACTIVITY_DETAIL, options.toBundle());
    }

    // CustomActivitiesAdapterListener

    public void didStartLoading(){
        loading.startAnimation();
        loading.setVisibility(View.VISIBLE);
    }

    /**
     * A null error means the load succeeded; otherwise the text is shown in a dialog after the
     * spinner is hidden.
     */
    public void didEndLoading(String error){
        loading.stopAnimation();
        loading.setVisibility(View.GONE);
        if(error!=null){
            HMDialogBuilder.dialogWithMessage(this, error);
        }
    }

    public void didSelectActivity(ActivityModel activity){
        // The detail screen reads its model from this static field, not from the intent, so it
        // must be set before starting. addPressed leaves the field untouched, and the detail
        // screen clears it in finish, which is how a null field means a new activity.
        CustomActivityDetailActivity.activity = activity;
        Intent i = new Intent(this, CustomActivityDetailActivity.class);
        startActivityForResult(i, ACTIVITY_DETAIL);

    }
}
