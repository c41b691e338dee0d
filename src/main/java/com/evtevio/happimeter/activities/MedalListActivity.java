/*
 * Shows the user's medals in a two-column grid. MedalListAdapter loads them itself and reports the
 * start and end of loading through its listener interface, which this activity implements to show
 * and hide the loader.
 */
package com.evtevio.happimeter.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.core.customViews.HMLoadingView;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.adapters.MedalListAdapter;
import com.jaeger.library.StatusBarUtil;

public class MedalListActivity extends AppCompatActivity implements MedalListAdapter.MedalListAdapterListener{

    private RecyclerView recycler;
    private MedalListAdapter adapter;
    private HMLoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medal_list);

        StatusBarUtil.setTranslucent(this,0);
        StatusBarUtil.setDarkMode(this);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new GridLayoutManager(this,2));
        adapter = new MedalListAdapter(this);
        // The listener is set before loadMedals is called, so the loading callbacks have a
        // receiver. loadingView is also looked up before loadMedals, so didStartLoading can use
        // it.
        adapter.listener = this;
        recycler.setAdapter(adapter);

        loadingView = (HMLoadingView) findViewById(R.id.loader);
        adapter.loadMedals();
    }

    public void closePressed(View v){
        onBackPressed();
    }

    @Override
    public void didStartLoading() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startAnimation();
    }

    @Override
    public void didEndLoading() {
        loadingView.setVisibility(View.GONE);
        loadingView.stopAnimation();
    }
}
