/*
 * Fetches and saves the signed-in user's profile through AuthServices and reports start and end
 * messages to handlers. Each operation is guarded by a connectivity check and its own in-flight
 * flag. A fetched MeModel is stored in PreferenceData before handlers get it as the success
 * payload, while save results carry the server's message.
 */
package com.evtevio.happimeter.controllers;

import android.content.Context;

import com.evtevio.core.api.callbacks.MeCallback;
import com.evtevio.core.api.callbacks.StringCallback;
import com.evtevio.core.api.models.MeModel;
import com.evtevio.core.api.services.AuthServices;
import com.evtevio.core.utils.NetworkUtils;
import com.evtevio.happimeter.utils.PreferenceData;

import org.json.JSONObject;

public class ProfileController extends Controller {

    public static final int MESSAGE_UPDATE_ME = 1;
    public static final int PROFILE_DID_START_UPDATE = 2;
    public static final int PROFILE_DID_END_UPDATE_SUCCESS = 3;
    public static final int PROFILE_DID_END_UPDATE_FAILURE = 4;

    public static final int MESSAGE_SAVE_ME = 5;
    public static final int PROFILE_DID_START_SAVING = 6;
    public static final int PROFILE_DID_END_SAVING_SUCCESS = 7;
    public static final int PROFILE_DID_END_SAVING_FAILURE = 8;

    /**
     * Separate flags, so an update and a save can be in flight together, but never two of the same
     * kind.
     */
    private boolean isUpdatingMe;
    private boolean isSavingMe;

    public ProfileController(Context context) {
        super(context);
    }

    @Override
    public boolean handleMessage(int what, Object obj) {
        switch (what) {
            case MESSAGE_UPDATE_ME: {
                updateMe();
                return true;
            }

            // A payload that is not a JSONObject falls through to default and returns false.
            case MESSAGE_SAVE_ME: {
                if (obj instanceof JSONObject) {
                    saveMe((JSONObject)obj);
                    return true;
                }
            }

            default:
                return false;
        }
    }

    private void updateMe() {
        // Offline or busy calls return before the start message, so handlers are never left
        // waiting for an end message that will not come.
        if (!NetworkUtils.isOnline(mContext)) {
            return;
        }
        if (isUpdatingMe) {
            return;
        }
        isUpdatingMe = true;
        notifyHandlers(PROFILE_DID_START_UPDATE, null);
        AuthServices.getMe(mContext, new MeCallback() {
            @Override
            public void onSuccess(MeModel data) {
                isUpdatingMe = false;
                // Stored before notifying, so handlers that read PreferenceData on success see the
                // new profile.
                PreferenceData.setMe(data);
                notifyHandlers(PROFILE_DID_END_UPDATE_SUCCESS, data);
            }

            @Override
            public void onFailure(int statusCode, String message) {
                isUpdatingMe = false;
                notifyHandlers(PROFILE_DID_END_UPDATE_FAILURE, message);
            }
        });
    }

    private void saveMe(JSONObject body) {
        if (!NetworkUtils.isOnline(mContext)) {
            return;
        }
        if (isSavingMe) {
            return;
        }
        isSavingMe = true;
        notifyHandlers(PROFILE_DID_START_SAVING, null);
        // The body is passed as given. On success PreferenceData is not changed; only updateMe
        // stores a profile.
        AuthServices.saveMe(mContext, body, new StringCallback() {
            @Override
            public void onSuccess(String message) {
                isSavingMe = false;
                notifyHandlers(PROFILE_DID_END_SAVING_SUCCESS, message);
            }

            @Override
            public void onFailure(int statusCode, String message) {
                isSavingMe = false;
                notifyHandlers(PROFILE_DID_END_SAVING_FAILURE, message);
            }
        });
    }
}
