/*
 * Loads the user's friends and pending friend requests in parallel and reports one start and one
 * end message for the pair. Each load clears its list, calls FriendsServices, and on return clears
 * its own loading flag. The callback that finds the other flag already false sends the end
 * message, carrying only its own call's success or failure. Friends go into a FriendChipAdapter,
 * whose selections are forwarded to handlers as MESSAGE_FRIEND_SELECTED.
 */
package com.evtevio.happimeter.controllers;

import android.content.Context;

import com.evtevio.core.api.callbacks.FriendRequestsCallback;
import com.evtevio.core.api.callbacks.FriendsCallback;
import com.evtevio.core.api.models.FriendModel;
import com.evtevio.core.api.models.FriendRequestModel;
import com.evtevio.core.api.services.FriendsServices;
import com.evtevio.core.utils.NetworkUtils;
import com.evtevio.happimeter.adapters.FriendChipAdapter;
import com.evtevio.happimeter.utils.PreferenceData;

import java.util.ArrayList;

public class FriendsNetworkController extends Controller implements FriendChipAdapter.FriendChipAdapterListener {

    /**
     * Codes 1 to 3 go out to handlers; 4 to 6 are requests accepted by handleMessage.
     */
    public static final int NETWORK_DID_START_LOADING = 1;
    public static final int NETWORK_DID_END_LOADING_SUCCESS = 2;
    public static final int NETWORK_DID_END_LOADING_FAILURE = 3;

    public static final int MESSAGE_RELOAD_FRIENDS = 4;
    public static final int MESSAGE_FRIEND_SELECTED = 5;
    public static final int MESSAGE_TOGLE_FRIEND_VIEW = 6;

    private ArrayList<FriendModel> friendList = new ArrayList<>();
    private ArrayList<FriendRequestModel> requestList = new ArrayList<>();

    /**
     * Each flag is true while its request is in flight, blocks a second load of the same kind, and
     * is read by the other load's callback to decide who sends the end message.
     */
    private boolean loadingFriends;
    private boolean loadingRequests;

    private FriendChipAdapter friendListAdapter;

    public FriendsNetworkController(Context context) {
        super(context);

        friendListAdapter = new FriendChipAdapter(context);
        friendListAdapter.listener = this;
    }

    @Override
    public boolean handleMessage(int what, Object obj) {
        switch (what) {
           case MESSAGE_RELOAD_FRIENDS: {
                loadFriends();
                loadRequests();

                // Offline neither load runs, so no end message would follow a start.
                if (loadingFriends || loadingRequests) {
                    notifyHandlers(NETWORK_DID_START_LOADING, null);
                }
                return true;
            }

            case MESSAGE_TOGLE_FRIEND_VIEW: {
                // obj must be a Boolean here; null or any other type throws on the cast or
                // unboxing.
                boolean show = (boolean)obj;
                friendListAdapter.showActivation(show);
                return true;
            }

        default:
            return false;
        }
    }

    private void loadFriends() {
        // Offline, or while the same load is still running, the call returns without touching the
        // list.
        if (!NetworkUtils.isOnline(mContext)) {
            return;
        }

        if (loadingFriends) {
            return;
        }
        loadingFriends = true;

        // Cleared before the call, so getFriendList returns an empty list until the result
        // arrives, and stays empty if the call fails.
        friendList.clear();

        FriendsServices.getFriendsList(mContext, new FriendsCallback() {
            @Override
            public void onSuccess(ArrayList<FriendModel> data) {
                loadingFriends = false;

                friendList.addAll(data);
                friendListAdapter.setFriendList(friendList);

                // Whichever call finishes last decides the result.
                if (!loadingRequests) {
                    notifyHandlers(NETWORK_DID_END_LOADING_SUCCESS, null);
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                // Example: if friends fail while requests are still loading, nothing is sent here.
                // When requests then succeed, handlers get NETWORK_DID_END_LOADING_SUCCESS and
                // this failure message is never reported.
                loadingFriends = false;

                if (!loadingRequests) {
                    notifyHandlers(NETWORK_DID_END_LOADING_FAILURE, message);
                }
            }
        });
    }

    private void loadRequests() {
        if (!NetworkUtils.isOnline(mContext)) {
            return;
        }

        if (loadingRequests) {
            return;
        }

        loadingRequests = true;

        requestList.clear();

        FriendsServices.getFriendRequests(mContext, new FriendRequestsCallback() {
            @Override
            public void onSuccess(ArrayList<FriendRequestModel> data) {
                // The stored request count is reset to the full list size on every successful
                // load.
                PreferenceData.setFriendRequests(data.size());
                loadingRequests = false;

                requestList.addAll(data);

                if (!loadingFriends) {
                    notifyHandlers(NETWORK_DID_END_LOADING_SUCCESS, null);
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                loadingRequests = false;

                if (!loadingFriends) {
                    notifyHandlers(NETWORK_DID_END_LOADING_FAILURE, message);
                }
            }
        });
    }

    /**
     * Returns the live list that each load clears and refills, not a copy.
     */
    public ArrayList<FriendModel> getFriendList() {
        return friendList;
    }

    public ArrayList<FriendRequestModel> getRequestList() {
        return requestList;
    }

    public FriendChipAdapter getFriendListAdapter() {
        return friendListAdapter;
    }

    @Override
    public void didSelectedFriend(FriendModel friendModel) {
        notifyHandlers(MESSAGE_FRIEND_SELECTED, friendModel);
    }
}
