/*
 * Wraps the activities endpoints of the API: list, create, edit and disable. Each call sends its
 * request through HMConnection.connectWithMethod and gets back an anonymous HMSimpleCallback. That
 * callback reads a JSON object response, turns it into a typed result for the caller's callback,
 * and reports any JSON parsing error as status -1. Responses that arrive as a JSON array are
 * ignored, so neither success nor failure reaches the caller.
 */
package com.evtevio.core.api.services;

import android.content.Context;

import com.evtevio.core.api.HMConnection;
import com.evtevio.core.api.callbacks.ActivitiesListCallback;
import com.evtevio.core.api.callbacks.HMSimpleCallback;
import com.evtevio.core.api.callbacks.StringCallback;
import com.evtevio.core.api.models.ActivityModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitiesServices {

    /**
     * The response must hold an "activities" array. One malformed element fails the whole list,
     * and the caller gets no partial results. Unlike the other methods here, this one calls
     * callback without a null check, so a callback is required.
     */
    public static void getCustomActivities(Context context, final ActivitiesListCallback callback) {
        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.GET, "v1/activities", null, new HMSimpleCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray activitiesArray = response.getJSONArray("activities");
                    ArrayList<ActivityModel> activities = new ArrayList<>();

                    for (int i = 0; i < activitiesArray.length(); i++) {
                        JSONObject activityObject = activitiesArray.getJSONObject(i);
                        activities.add(ActivityModel.parseJSON(activityObject));
                    }

                    callback.onSuccess(activities);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure(-1, e.getMessage());
                }
            }

            @Override
            public void onSuccess(JSONArray response) {
            }

            @Override
            public void onFailure(int status_code, String message) {
                callback.onFailure(status_code, message);
            }

        });
    }

    /**
     * Posts the name and icon to "v1/activities". A JSONException while building the body is only
     * logged, and the request is still sent with whatever keys were set.
     */
    public static void createActivity(Context context, String name, String icon, final StringCallback callback) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("name", name);
            postParams.put("icon", icon);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.POST, "v1/activities", postParams, new HMSimpleCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                // The callback is optional here. When it is null, the response is not even parsed.
                if (callback != null) {
                    try {
                        String message = response.getString("message");
                        callback.onSuccess(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFailure(-1, e.getMessage());
                    }
                }
            }

            @Override
            public void onSuccess(JSONArray response) {
            }

            @Override
            public void onFailure(int status_code, String message) {
                if (callback != null) {
                    callback.onFailure(status_code, message);
                }
            }

        });
    }

    /**
     * Sends a PUT to "v1/activities/{id}", so id 42 targets "v1/activities/42". The body carries
     * the name, the icon and an integer enabled flag.
     */
    public static void editActivity(Context context, long id, String name, String icon, boolean enabled, final StringCallback callback) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("name", name);
            postParams.put("icon", icon);
            // The flag is sent as the integer 1 or 0, not as a JSON boolean.
            if (enabled)
                postParams.put("enabled", 1);
            else
                postParams.put("enabled", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.PUT, "v1/activities/" + id, postParams, new HMSimpleCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                if (callback != null) {
                    try {
                        String message = response.getString("message");
                        callback.onSuccess(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFailure(-1, e.getMessage());
                    }
                }
            }

            @Override
            public void onSuccess(JSONArray response) {
            }

            @Override
            public void onFailure(int status_code, String message) {
                if (callback != null) {
                    callback.onFailure(status_code, message);
                }
            }

        });
    }

    /**
     * Sends a DELETE with no body. On success, the server's "message" string is passed to the
     * optional callback.
     */
    public static void disableActivity(Context context, long id, final StringCallback callback) {
        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.DELETE, "v1/activities/" + id, null, new HMSimpleCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                if (callback != null) {
                    try {
                        String message = response.getString("message");
                        callback.onSuccess(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFailure(-1, e.getMessage());
                    }
                }
            }

            @Override
            public void onSuccess(JSONArray response) {
            }

            @Override
            public void onFailure(int status_code, String message) {
                if (callback != null) {
                    callback.onFailure(status_code, message);
                }
            }

        });
    }

}
