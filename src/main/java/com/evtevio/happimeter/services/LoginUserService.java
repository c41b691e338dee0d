/*
 * Answers any message from a paired node by pushing that node's connected-user record back to it
 * over the wearable data layer. onMessageReceived reads only the sender's node id, looks up the
 * user saved for that node in PreferenceData, and passes both to updateUserInfo. updateUserInfo is
 * public and static, so other code can push the same record without a message. A stored user
 * produces a JSON object with userId, userName and userToken, and no stored user produces a logout
 * flag instead; both are written under the path "/user_info".
 */
package com.evtevio.happimeter.services;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.evtevio.core.utils.LogUtils;
import com.evtevio.happimeter.models.ConnectionUserModel;
import com.evtevio.happimeter.utils.ConnectionUtils;
import com.evtevio.happimeter.utils.HMAplication;
import com.evtevio.happimeter.utils.PreferenceData;

import org.json.JSONObject;

public class LoginUserService extends WearableListenerService {

    private static final String TAG = LoginUserService.class.getSimpleName();

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        HMAplication.initialize(getApplicationContext());

        // The message path and payload are never read, so any message routed to this service
        // triggers a push.
        String nodeId = messageEvent.getSourceNodeId();
        ConnectionUserModel userConnectedModel = PreferenceData.getUserConnectedForDevice(nodeId);
        updateUserInfo(nodeId, userConnectedModel);


    }

    public static void updateUserInfo(final String nodeId, ConnectionUserModel model) {

        // A null model means no user is connected for this node, and it selects the logout branch
        // below.
        if(model != null) {

            try {
                JSONObject jo = new JSONObject();
                // A null model.meModel throws here and is caught below, so nothing is sent; a null
                // token makes JSONObject.put drop the key rather than store null.
                jo.put("userId", model.meModel.id);
                jo.put("userName", model.meModel.getName());
                jo.put("userToken", model.userToken);

                // The push is addressed to nodeId, and the listeners only log, so a failed write
                // is not retried.
                ConnectionUtils.getInstance().syncData("/user_info", nodeId, jo, new OnSuccessListener<DataItem>() {
                            @Override
                            public void onSuccess(DataItem dataItem) {
                                LogUtils.log(TAG, "[SUCCESS]updateUserInfo");

                            }
                        },
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                LogUtils.log(TAG, "[FAILURE]updateUserInfo");

                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        else {

            try {
                JSONObject jo = new JSONObject();
                // The object holds only this flag, so the receiving side sees no user fields at
                // all on logout.
                jo.put("logout", true);



                ConnectionUtils.getInstance().syncData("/user_info", nodeId, jo, new OnSuccessListener<DataItem>() {
                            @Override
                            public void onSuccess(DataItem dataItem) {
                                LogUtils.log(TAG, "[SUCCESS]updateUserInfo");

                            }
                        },
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                LogUtils.log(TAG, "[FAILURE]updateUserInfo");

                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
}
