/*
 * Holds a stored context and sends a Google OAuth authorization request through HMConnection.
 * getGoogleCredential builds the request parameters and issues a GET to the authorization
 * endpoint. Its callbacks only log the outcome and return nothing to the caller.
 */
package com.evtevio.core.utils;

import android.content.Context;

import com.evtevio.core.api.HMConnection;
import com.evtevio.core.api.callbacks.HMSimpleCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntegrationUtils {

    private static final String TAG = "IntegrationUtils";

    /**
     * Set by initialize; getGoogleCredential uses its own context argument instead.
     */
    private static Context mContext;

    public static void initialize(Context context){
        mContext = context;
    }

    public static void getGoogleCredential(Context context){
        JSONObject json = new JSONObject();
        // A JSONException while adding a field is printed, and the request is still sent with the
        // fields added so far.
        try {
            json.put("client_id","YOUR_CLIENT_ID.apps.googleusercontent.com");
            json.put("redirect_uri","http://localhost");
            json.put("response_type","code");
            json.put("scope","https://www.googleapis.com/auth/calendar.readonly");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HMConnection.connectWithMethodPureUrl(context, HMConnection.ConnectionMethod.GET,
                "https://accounts.google.com/o/oauth2/v2/auth", json, new HMSimpleCallback() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        LogUtils.log(TAG, "success OBJ");
                    }

                    @Override
                    public void onSuccess(JSONArray array) {
                        LogUtils.log(TAG, "success ARRAY");
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        LogUtils.log(TAG, "error - "+error);
                    }
                });
    }
}
