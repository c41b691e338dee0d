/*
 * Answers any message by publishing the logged-in user's id, name and token under "/user_info", or
 * by removing those keys when no user is logged in. updateUserInfo is public and static, so it can
 * run without a message, and it does nothing on a slave device. Unlike the per-node push in
 * LoginUserService, this call gives no node id.
 */
package com.evtevio.happimeter.services;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.evtevio.core.utils.LogUtils;
import com.evtevio.happimeter.utils.ConnectionUtils;
import com.evtevio.happimeter.utils.HMAplication;
import com.evtevio.happimeter.utils.PreferenceData;

import org.json.JSONObject;

public class UserInfoService extends WearableListenerService {

    private static final String TAG = UserInfoService.class.getSimpleName();

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        HMAplication.initialize(getApplicationContext());
        updateUserInfo();


    }

    public static void updateUserInfo() {

        //slave devices do not sync the user info
        if(HMAplication.IS_SLAVE()) {
            return;
        }

        LogUtils.log(TAG, "updateUserInfo()");

        // The data comes from the phone's own login, not from a per-device connection record.
        if(PreferenceData.isUserLogged()) {

            try {
                JSONObject jo = new JSONObject();
                // A null result from getMe throws and is caught below, so nothing is published.
                jo.put("userId", PreferenceData.getMe().id);
                jo.put("userName", PreferenceData.getMe().getName());
                jo.put("userToken", PreferenceData.getUserCredentials());



                ConnectionUtils.getInstance().syncData("/user_info", jo, new OnSuccessListener<DataItem>() {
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
            //remove user info auth
            ConnectionUtils.getInstance().removeData("/user_info", null, null, "userId", "userName", "userToken");


        }

    }
}
