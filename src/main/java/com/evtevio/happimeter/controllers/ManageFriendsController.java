/*
 * Drives friend management. It loads friends and friend requests into one FriendListAdapter, and
 * turns the adapter's row actions (accept, deny, remove, toggle mood or location sharing) into a
 * confirmation dialog followed by a FriendsServices call. Each confirmed action shows a progress
 * indicator, dismisses it on either outcome and shows the server's message in a dialog. On success
 * it patches the adapter locally rather than reloading. Loads send MANAGE_DID_START_LOADING for
 * each load started and MANAGE_DID_END_LOADING once no load remains in flight, whether the calls
 * succeeded or failed.
 */
package com.evtevio.happimeter.controllers;

import android.content.Context;
import android.view.View;

import com.evtevio.core.api.callbacks.FriendRequestsCallback;
import com.evtevio.core.api.callbacks.FriendsCallback;
import com.evtevio.core.api.callbacks.StringCallback;
import com.evtevio.core.api.models.FriendModel;
import com.evtevio.core.api.models.FriendRequestModel;
import com.evtevio.core.api.services.FriendsServices;
import com.evtevio.core.models.HMDialogBuilder;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.adapters.FriendListAdapter;
import com.evtevio.happimeter.utils.PreferenceData;

import java.util.ArrayList;

public class ManageFriendsController extends Controller implements FriendListAdapter.FriendListAdapterListener {

    /**
     * Codes 1, 2, 5 and 6 are requests handled by handleMessage; 3 and 4 are sent to handlers.
     */
    public static final int SET_FRIEND_LIST = 1;
    public static final int SET_REQUEST_LIST = 2;
    public static final int MANAGE_DID_START_LOADING = 3;
    public static final int MANAGE_DID_END_LOADING = 4;

    public static final int MANAGE_RELOAD_FRIENDS = 5;
    public static final int MANAGE_RELOAD_REQUESTS = 6;

    private FriendListAdapter adapter;

    /**
     * Each flag is true while its request is in flight. It blocks a second load of the same kind
     * and tells the other callback whether to send the end message.
     */
    private boolean loadingFriends;
    private boolean loadingRequests;

    public ManageFriendsController(Context context) {
        super(context);

        adapter = new FriendListAdapter(context);
        adapter.listener = this;
    }

    private void setFriendList(ArrayList<FriendModel> list) {
        adapter.setFriendList(list);
    }

    private void setRequestList(ArrayList<FriendRequestModel> list) {
        adapter.setRequestList(list);
    }

    public FriendListAdapter getAdapter() {
        return adapter;
    }

    private void loadFriends() {
        if (loadingFriends) {
            return;
        }
        // Sent even when the other load is already running, so starting both loads gives handlers
        // two start messages but only one end message.
        notifyHandlers(MANAGE_DID_START_LOADING, null);
        loadingFriends = true;
        // The adapter is given null before the request, so its previous friend list is replaced at
        // once rather than when data arrives.
        adapter.setFriendList(null);

        FriendsServices.getFriendsList(mContext, new FriendsCallback() {
            @Override
            public void onSuccess(ArrayList<FriendModel> data) {
                loadingFriends = false;
                adapter.setFriendList(data);

                if (!loadingRequests) {
                    notifyHandlers(MANAGE_DID_END_LOADING, null);
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                // A failed load leaves the adapter holding the null it was given before the call.
                loadingFriends = false;

                if (!loadingRequests) {
                    notifyHandlers(MANAGE_DID_END_LOADING, null);
                }
            }
        });
    }

    private void loadRequests() {
        if (loadingRequests) {
            return;
        }
        // Same start rule as loadFriends: one start per load actually begun, while the end waits
        // for both.
        notifyHandlers(MANAGE_DID_START_LOADING, null);
        loadingRequests = true;
        adapter.setRequestList(null);

        FriendsServices.getFriendRequests(mContext, new FriendRequestsCallback() {
            @Override
            public void onSuccess(ArrayList<FriendRequestModel> data) {
                // The stored request count follows the list size, so an empty list sets it to 0.
                PreferenceData.setFriendRequests(data.size());
                loadingRequests = false;
                adapter.setRequestList(data);

                if (!loadingFriends) {
                    notifyHandlers(MANAGE_DID_END_LOADING, null);
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                loadingRequests = false;

                if (!loadingFriends) {
                    notifyHandlers(MANAGE_DID_END_LOADING, null);
                }
            }
        });
    }

    @Override
    public boolean handleMessage(int what, Object obj) {
        switch (what) {
            case SET_FRIEND_LIST: {
                // Only the ArrayList type is checked; callers must send FriendModel elements,
                // because the cast cannot check them.
                if (obj instanceof ArrayList) {
                    setFriendList((ArrayList<FriendModel>) obj);
                    return true;
                }
                return false;
            }

            case SET_REQUEST_LIST: {
                if (obj instanceof ArrayList) {
                    setRequestList((ArrayList<FriendRequestModel>) obj);
                    return true;
                }
                return false;
            }

            // Reload codes return true even when a load of that kind is already running and the
            // call does nothing.
            case MANAGE_RELOAD_FRIENDS: {
                loadFriends();
                return true;
            }

            case MANAGE_RELOAD_REQUESTS: {
                loadRequests();
                return true;
            }

            default: {
                return false;
            }
        }
    }

    @Override
    public void addFriend(FriendRequestModel friendRequestModel) {
        // Only the confirm label carries a listener; the cancel label is paired with null, so
        // nothing is sent unless the user confirms.
        HMDialogBuilder.dialogWithMessage(
                mContext,
                String.format(mContext.getString(R.string.DIALOG_ADD_FRIEND_TITLE), friendRequestModel.getName()),
                mContext.getString(R.string.DIALOG_ADD_FRIEND_CONFIRM), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The indicator is dismissed on both success and failure, so every path
                        // out of the service call must call dismissIndicator.
                        HMUtils.showIndicator(mContext);
                        FriendsServices.acceptFriendRequest(mContext, friendRequestModel, new StringCallback() {
                            @Override
                            public void onSuccess(String message) {
                                HMUtils.dismissIndicator();
                                HMDialogBuilder.dialogWithMessage(mContext, message);
                                // The reload picks up the new friend. The request row is removed
                                // locally and the stored count lowered, instead of refetching
                                // requests.
                                loadFriends();

                                // Example: a stored count of 3 becomes 2, and the row with this
                                // request's id is dropped from the adapter.
                                PreferenceData.setFriendRequests(PreferenceData.getFriendRequests() - 1);
                                adapter.removeRequest(friendRequestModel.id);
                            }

                            @Override
                            public void onFailure(int statusCode, String message) {
                                HMUtils.dismissIndicator();
                                HMDialogBuilder.dialogWithMessage(mContext, message);
                            }
                        });
                    }
                }, mContext.getString(R.string.DIALOG_ADD_FRIEND_CANCEL), null);
    }

    @Override
    public void cancelRequest(FriendRequestModel friendRequestModel) {
        HMDialogBuilder.dialogWithMessage(
                mContext,
                String.format(mContext.getString(R.string.DIALOG_DENY_FRIEND_REQUEST_TITLE), friendRequestModel.getName()),
                mContext.getString(R.string.DIALOG_DENY_FRIEND_REQUEST_CONFIRM), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HMUtils.showIndicator(mContext);
                        FriendsServices.denyFriendRequest(mContext, friendRequestModel, new StringCallback() {
                            @Override
                            public void onSuccess(String message) {
                                HMUtils.dismissIndicator();
                                HMDialogBuilder.dialogWithMessage(mContext, message);
                                // Same local update as accepting, but with no friend reload, since
                                // denying adds no friend.
                                PreferenceData.setFriendRequests(PreferenceData.getFriendRequests() - 1);
                                adapter.removeRequest(friendRequestModel.id);
                            }

                            @Override
                            public void onFailure(int statusCode, String message) {
                                HMUtils.dismissIndicator();
                                HMDialogBuilder.dialogWithMessage(mContext, message);
                            }
                        });
                    }
                }, mContext.getString(R.string.DIALOG_DENY_FRIEND_REQUEST_CANCEL), null);
    }

    @Override
    public void removeFriend(FriendModel friendModel) {
        HMDialogBuilder.dialogWithMessage(
                mContext,
                String.format(mContext.getString(R.string.DIALOG_REMOVE_FRIEND_TITLE), friendModel.getName()),
                mContext.getString(R.string.DIALOG_REMOVE_FRIEND_CONFIRM), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HMUtils.showIndicator(mContext);
                        FriendsServices.removeFriend(mContext, friendModel, new StringCallback() {
                            @Override
                            public void onSuccess(String message) {
                                HMUtils.dismissIndicator();
                                HMDialogBuilder.dialogWithMessage(mContext, message);

                                // Only the friend row is removed; there is no reload and the
                                // request count is unchanged.
                                adapter.removeFriend(friendModel.id);
                            }

                            @Override
                            public void onFailure(int statusCode, String message) {
                                HMUtils.dismissIndicator();
                                HMDialogBuilder.dialogWithMessage(mContext, message);
                            }
                        });
                    }
                }, mContext.getString(R.string.DIALOG_REMOVE_FRIEND_CANCEL), null);
    }

    @Override
    public void toggleShareMood(final FriendModel friendModel) {
        View.OnClickListener shareMoodListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HMUtils.showIndicator(mContext);
                FriendsServices.toggleMoodShare(mContext, friendModel, new StringCallback() {
                    @Override
                    public void onSuccess(String message) {
                        HMUtils.dismissIndicator();
                        HMDialogBuilder.dialogWithMessage(mContext, message);
                        // The adapter row is flipped by id instead of being read back from the
                        // server; this method does not set friendModel.shareMood itself.
                        adapter.toggleFriendSharing(friendModel.id);
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                        HMUtils.dismissIndicator();
                        HMDialogBuilder.dialogWithMessage(mContext, message);
                    }
                });
            }
        };

        // When shareMood is true the stop texts are shown, otherwise the start texts.
        if (friendModel.shareMood) {
            HMDialogBuilder.dialogWithMessage(
                    mContext,
                    String.format(mContext.getString(R.string.DIALOG_STOP_MOOD_SHARE_TITLE), friendModel.getName()),
                    mContext.getString(R.string.DIALOG_STOP_MOOD_SHARE_CONFIRM), shareMoodListener, mContext.getString(R.string.DIALOG_STOP_MOOD_SHARE_CANCEL), null);
        } else {
            HMDialogBuilder.dialogWithMessage(
                    mContext,
                    String.format(mContext.getString(R.string.DIALOG_START_MOOD_SHARE_TITLE), friendModel.getName()),
                    mContext.getString(R.string.DIALOG_START_MOOD_SHARE_CONFIRM), shareMoodListener, mContext.getString(R.string.DIALOG_START_MOOD_SHARE_CANCEL), null);
        }
    }

    @Override
    public void toggleShareLocation(final FriendModel friendModel) {
        View.OnClickListener shareLocationListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HMUtils.showIndicator(mContext);
                FriendsServices.toggleLocationShare(mContext, friendModel, new StringCallback() {
                    @Override
                    public void onSuccess(String message) {
                        HMUtils.dismissIndicator();
                        HMDialogBuilder.dialogWithMessage(mContext, message);
                        // Flips the adapter's location flag by id; friendModel.shareLocation is
                        // not set by this method.
                        adapter.toggleFriendSharingLocation(friendModel.id);
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                        HMUtils.dismissIndicator();
                        HMDialogBuilder.dialogWithMessage(mContext, message);
                    }
                });
            }
        };

        // shareLocation picks the stop or start title; the request sent on confirm is the same
        // toggle in both cases.
        if (friendModel.shareLocation) {
            HMDialogBuilder.dialogWithMessage(
                    mContext,
                    String.format(mContext.getString(R.string.DIALOG_STOP_LOCATION_SHARE_TITLE), friendModel.getName()),
                    mContext.getString(R.string.DIALOG_STOP_MOOD_SHARE_CONFIRM), shareLocationListener, mContext.getString(R.string.DIALOG_STOP_MOOD_SHARE_CANCEL), null);
        } else {
            HMDialogBuilder.dialogWithMessage(
                    mContext,
                    String.format(mContext.getString(R.string.DIALOG_START_LOCATION_SHARE_TITLE), friendModel.getName()),
                    mContext.getString(R.string.DIALOG_START_MOOD_SHARE_CONFIRM), shareLocationListener, mContext.getString(R.string.DIALOG_START_MOOD_SHARE_CANCEL), null);
        }
    }
}
