/*
 * Hosts the friends and friend-requests list, whose adapter and data loading belong to
 * ManageFriendsController. The activity itself only shows a loader and a no-internet banner in
 * response to the controller's messages. Lists passed in the intent are used directly; otherwise
 * the controller is asked to reload them. A reload started while offline is remembered in two
 * flags and repeated once a network message arrives while the device is online. The controller is
 * destroyed in onDestroy.
 */
package com.evtevio.happimeter.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.core.customViews.HMLoadingView;
import com.evtevio.core.utils.NetworkUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.controllers.ManageFriendsController;
import com.jaeger.library.StatusBarUtil;

import java.util.ArrayList;

public class ManageFriendsActivity extends AppCompatActivity implements Handler.Callback
{
    private ManageFriendsController controller;
    private View noInternetView;
    private HMLoadingView loader;

    /**
     * True when a reload was requested while offline and still needs repeating. Each flag is
     * cleared once its reload is sent again on a network message.
     */
    private boolean needLoadFriends;
    private boolean needLoadRequests;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_friends);

        StatusBarUtil.setTranslucent(this,0);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        loader = (HMLoadingView) findViewById(R.id.loader);
        noInternetView = findViewById(R.id.no_internet_view);

        controller = new ManageFriendsController(this);
        // The controller reports back through this Handler, whose callback is this activity's
        // handleMessage below.
        controller.addHandler(new Handler(this));
        recyclerView.setAdapter(controller.getAdapter());

        if(getIntent().hasExtra("friend_list")){
            // Raw ArrayList cast: the element type is whatever the caller serialized, and it is
            // handed to the controller as is.
            ArrayList friendList = (ArrayList) getIntent().getSerializableExtra("friend_list");
            controller.handleMessage(ManageFriendsController.SET_FRIEND_LIST,friendList);
            needLoadFriends = false;
        } else {
            controller.handleMessage(ManageFriendsController.MANAGE_RELOAD_FRIENDS,null);
            // The reload is sent in any case. The flag only records that it ran while offline, so
            // that it is repeated later.
            needLoadFriends = !NetworkUtils.isOnline(this);
        }

        if(getIntent().hasExtra("request_list")){
            ArrayList requestList = (ArrayList) getIntent().getSerializableExtra("request_list");
            controller.handleMessage(ManageFriendsController.SET_REQUEST_LIST,requestList);
            needLoadRequests = false;
        } else {
            controller.handleMessage(ManageFriendsController.MANAGE_RELOAD_REQUESTS,null);
            needLoadRequests = !NetworkUtils.isOnline(this);
        }

        // Shows the banner at start if the device is offline.
        showNoInternet(!NetworkUtils.isOnline(this));

    }

    @Override
    protected void onDestroy() {
        controller.destroy();
        super.onDestroy();
    }

    public void closePressed(View view){
        onBackPressed();
    }

    public void searchBarPressed(View view) {
        Intent i = new Intent(this, SearchFriendsActivity.class);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(view, "search_bar"));
        startActivity(i, options.toBundle());
    }

    /**
     * Fades the banner in only if it is GONE, and out only if it is VISIBLE, so repeated calls
     * with the same value start no animation.
     */
    public void showNoInternet(boolean show){
        if(show && noInternetView.getVisibility() == View.GONE){
            noInternetView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            noInternetView.setVisibility(View.VISIBLE);
        } else if(!show && noInternetView.getVisibility() == View.VISIBLE){
            noInternetView.startAnimation(AnimationUtils.loadAnimation(this,R.anim.fade_out));
            noInternetView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean handleMessage(Message message)
    {
        switch (message.what)
        {
            // loading started
            case ManageFriendsController.MANAGE_DID_START_LOADING:
                loader.setVisibility(View.VISIBLE);
                loader.startAnimation();
                return true;
            // loading ended
            case ManageFriendsController.MANAGE_DID_END_LOADING:
                loader.setVisibility(View.GONE);
                loader.stopAnimation();
                return true;
            // Both network messages are handled the same way. The current state is read again from
            // NetworkUtils rather than inferred from the message code.
            case R.id.NO_NETWORK:
            case R.id.OK_NETWORK:
                showNoInternet(!NetworkUtils.isOnline(this));
                // Example: opened offline with no lists passed, both flags are true. On the first
                // network message while online, both reloads are sent and both flags cleared, so
                // later messages send nothing.
                if(NetworkUtils.isOnline(this)){
                    if(needLoadFriends){
                        controller.handleMessage(ManageFriendsController.MANAGE_RELOAD_FRIENDS,null);
                        needLoadFriends = false;
                    }
                    if(needLoadRequests){
                        controller.handleMessage(ManageFriendsController.MANAGE_RELOAD_REQUESTS,null);
                        needLoadRequests = false;
                    }
                }
                return true;
            // Returning false leaves other codes unhandled by this callback, so the Handler's own
            // handleMessage receives them.
            default:
                return false;
        }
    }
}
