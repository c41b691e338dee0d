/*
 * Shows the user's friend network as a zoomable graph with a horizontal friend list, both fed by a
 * FriendsNetworkController. Requests go to the controller through its handleMessage(int, Object).
 * Replies arrive on a Handler registered with the controller, and handleMessage(Message) switches
 * on their codes for loading start and end, friend focus and connectivity. The first reload goes
 * out 100 ms after creation, and needLoad records whether it was sent offline so that a later
 * connectivity message can retry it. The controller is destroyed in onDestroy.
 */
package com.evtevio.happimeter.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.core.api.models.FriendModel;
import com.evtevio.core.models.HMDialogBuilder;
import com.evtevio.core.utils.NetworkUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.controllers.FriendsNetworkController;
import com.evtevio.happimeter.customViews.FriendsNetworkView;
import com.evtevio.happimeter.customViews.RoundButtonView;
import com.jaeger.library.StatusBarUtil;

public class FriendsNetworkActivity extends AppCompatActivity implements Handler.Callback {

    private FriendsNetworkView networkView;

    private RoundButtonView minusButton;
    private RoundButtonView plusButton;
    private RoundButtonView managerButton;
    private Switch friendSwitch;

    private RecyclerView friendList;
    private View friendListLayout;

    private FriendsNetworkController controller;

    private View noInternetView;

    /**
     * True only while the initial reload went out offline and has not yet been re-sent online or
     * followed by a successful load.
     */
    private boolean needLoad;

    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        setContentView(R.layout.activity_friends_network);
        StatusBarUtil.setTranslucent(this, 0);

        networkView = findViewById(R.id.network_view);

        friendListLayout = findViewById(R.id.friends_list_layout);
        friendList = findViewById(R.id.friends_list);
        friendList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        plusButton = findViewById(R.id.plus_button);
        minusButton = findViewById(R.id.minus_button);
        managerButton = findViewById(R.id.manage_button);

        noInternetView = findViewById(R.id.no_internet_view);

        friendSwitch = findViewById(R.id.friend_switch);
        friendSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Passes the switch state to the controller as MESSAGE_TOGLE_FRIEND_VIEW and
                // mirrors it in the graph.
                controller.handleMessage(FriendsNetworkController.MESSAGE_TOGLE_FRIEND_VIEW, isChecked);
                networkView.setShowActivation(isChecked);

            }
        });

        controller = new FriendsNetworkController(this);
        // A Handler built on the main thread with this activity as callback, so controller
        // messages reach handleMessage(Message) below on the UI thread.
        controller.addHandler(new Handler(this));

        // The list adapter belongs to the controller, so the list contents change through the
        // controller, not this activity.
        friendList.setAdapter(controller.getFriendListAdapter());

        // The first reload and its bookkeeping run 100 ms after onCreate, from openAnimation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                openAnimation();
            }
        }, 100);

        // This sets the banner's starting state; showNoInternet animates only when the visibility
        // actually changes.
        showNoInternet(!NetworkUtils.isOnline(this));
    }

    @Override
    protected void onDestroy() {
        // The controller is released before super.onDestroy, while the activity is still whole.
        controller.destroy();
        super.onDestroy();
    }

    private void openAnimation(){
        controller.handleMessage(FriendsNetworkController.MESSAGE_RELOAD_FRIENDS, null);
        // If the device is offline when the first request goes out, needLoad lets the network
        // handler send MESSAGE_RELOAD_FRIENDS again once connectivity returns.
        needLoad = !NetworkUtils.isOnline(this);
    }

    public void closePressed(View v){
        onBackPressed();
    }

    public void plusPressed(View v){
        // Each press changes the zoom by 0.1, for example from 1.0 to 1.1; minusPressed does the
        // reverse. Any limits are left to setZoom.
        networkView.setZoom(networkView.getZoom() + (float)0.1);
    }

    public void minusPressed(View v){
        networkView.setZoom(networkView.getZoom() - (float)0.1);
    }

    public void managePressed(View v){
        Intent i = new Intent(this, ManageFriendsActivity.class);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair.create(managerButton.getCard(), "background"));
        // The manage screen receives the controller's current friend and request lists as extras
        // under these two keys.
        i.putExtra("friend_list", controller.getFriendList());
        i.putExtra("request_list", controller.getRequestList());
        startActivity(i, options.toBundle());

    }

    /**
     * Acts only on a real change: showing fades in only from GONE, hiding fades out only from
     * VISIBLE. Repeated calls with the same value, or an INVISIBLE banner, do nothing.
     */
    public void showNoInternet(boolean show){
        if(show && noInternetView.getVisibility() == View.GONE){
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            noInternetView.startAnimation(animation);
            noInternetView.setVisibility(View.VISIBLE);
        }else if(!show && noInternetView.getVisibility() == View.VISIBLE){
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            noInternetView.startAnimation(animation);
            noInternetView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Returning true marks a code as handled. Unknown codes, and a friend selection whose obj
        // is neither a FriendModel nor null, return false.
        switch(message.what){

            case R.id.OK_NETWORK:
            case R.id.NO_NETWORK:
                // Both connectivity codes are handled alike, because the state is queried again
                // rather than taken from which code arrived.
                showNoInternet(!NetworkUtils.isOnline(this));
                // The reload is retried only when the first one went out offline, and needLoad is
                // cleared so it is sent at most once.
                if(NetworkUtils.isOnline(this) && needLoad){
                    controller.handleMessage(FriendsNetworkController.MESSAGE_RELOAD_FRIENDS, null);
                    needLoad = false;
                }
                return true;
            case FriendsNetworkController.NETWORK_DID_START_LOADING:
                // loading started
                networkView.setLoading(true);
                return true;
            // Reveals the same controls as a successful load but leaves needLoad and the switch unchanged.
            case FriendsNetworkController.NETWORK_DID_END_LOADING_FAILURE:
                // loading ended with a message to show
                networkView.populate(controller.getFriendList());
                networkView.setLoading(false);
                // INVISIBLE marks the first completed load. The list slides up from the bottom and
                // the zoom buttons appear once, with the manage button shown when the slide ends.
                if(friendListLayout.getVisibility() == View.INVISIBLE){
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.enter_from_bottom);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            managerButton.show();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    friendListLayout.startAnimation(animation);
                    friendListLayout.setVisibility(View.VISIBLE);
                    plusButton.show();
                    minusButton.show();
                }
                // For a failure the controller puts the message text in obj as a String.
                HMDialogBuilder.dialogWithMessage(this, (String)message.obj);
                return true;
            case FriendsNetworkController.NETWORK_DID_END_LOADING_SUCCESS:
                // network loaded
                needLoad = false;
                networkView.populate(controller.getFriendList());
                networkView.setLoading(false);
                if(friendListLayout.getVisibility() == View.INVISIBLE){
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.enter_from_bottom);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            managerButton.show();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    friendListLayout.startAnimation(animation);
                    friendListLayout.setVisibility(View.VISIBLE);
                    plusButton.show();
                    minusButton.show();
                }
                // The friend switch fades in only after a successful load, so it cannot be toggled
                // before any data exists.
                if(friendSwitch.getVisibility() == View.GONE){
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                    friendSwitch.startAnimation(animation);
                    friendSwitch.setVisibility(View.VISIBLE);
                }
                return true;
            case FriendsNetworkController.MESSAGE_FRIEND_SELECTED:
                // focused friend changed
                if(message.obj instanceof FriendModel){
                    networkView.setFocusedFriend((FriendModel)message.obj);
                }else if(message.obj==null){
                    // A null obj clears the focus in the graph.
                    networkView.setFocusedFriend(null);
                }else{
                    return false;
                }
                return true;
        }
        return false;
    }
}
