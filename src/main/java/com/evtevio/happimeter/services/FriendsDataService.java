/*
 * Answers any message from a wearable by fetching the user's friends list and publishing it to the
 * data layer under the /friends path. The fetch is attempted only when the device is online; when
 * offline or on failure, gotFriends receives null and publishes an empty marker instead, so the
 * receiver gets a reply it can tell apart from a real list.
 */
package com.evtevio.happimeter.services;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.evtevio.core.api.callbacks.FriendsCallback;
import com.evtevio.core.api.models.FriendModel;
import com.evtevio.core.api.services.FriendsServices;
import com.evtevio.core.utils.LogUtils;
import com.evtevio.core.utils.NetworkUtils;
import com.evtevio.happimeter.utils.ConnectionUtils;
import com.evtevio.happimeter.utils.HMAplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsDataService extends WearableListenerService {
    private static final String TAG = FriendsDataService.class.getSimpleName();

    @Override
    public void onMessageReceived(@NonNull MessageEvent messageEvent) {
        HMAplication.initialize( getApplicationContext() );

        if ( NetworkUtils.isOnline( this ) ) {
            FriendsServices.getFriendsListSync(this, new FriendsCallback() {
                @Override
                public void onSuccess(ArrayList<FriendModel> array) {
                    gotFriends(array);
                }

                @Override
                public void onFailure(int code, String errorMsg) {
                    gotFriends(null);
                }
            });
        } else {
            gotFriends( null );
        }
    }

    public void gotFriends( ArrayList<FriendModel> friends ) {
        try {
            JSONObject json = new JSONObject();

            // A null list becomes empty set to true rather than an empty friends array, so an
            // empty but successful list and a failure look different.
            if ( friends != null ) {
                JSONArray array = new JSONArray();

                for ( int i = 0; i < friends.size(); i++ ) {
                    array.put( friends.get(i).toJson() );
                }

                json.put( "friends", array );
            } else {
                json.put( "empty", true );
            }

            // The result is only logged; nothing is retried when publishing fails.
            ConnectionUtils.getInstance().syncData("/friends", json,
                    new OnSuccessListener<DataItem>() {
                        @Override
                        public void onSuccess(DataItem dataItem) {
                            LogUtils.log( TAG, "[SUCCESS]didUpdateFriends" );
                        }
                    }, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            LogUtils.log( TAG, "[FAILURE]didUpdateFriends" );
                        }
                    });

        } catch (Exception ignored) { }
    }
}
