/*
 * Wraps the user-places endpoints of the API in static methods that each start one HMConnection
 * request and turn its JSON-object reply into typed results for the caller's callback. Every
 * request passes an anonymous HMSimpleCallback: on success it reads the expected keys, builds
 * models with their parseJSON methods and calls the caller's onSuccess. A missing key or malformed
 * JSON is reported as onFailure with status -1 and the exception message, while HTTP failures are
 * forwarded with their own status code. The list and statistic methods call their callback without
 * a null check; the label, remove and activate methods accept a null callback.
 */
package com.evtevio.core.api.services;

import android.content.Context;

import com.evtevio.core.api.HMConnection;
import com.evtevio.core.api.callbacks.HMSimpleCallback;
import com.evtevio.core.api.callbacks.MyPlaceListCallback;
import com.evtevio.core.api.callbacks.PlaceStatisticCallback;
import com.evtevio.core.api.callbacks.StringCallback;
import com.evtevio.core.api.models.MyPlaceModel;
import com.evtevio.core.api.models.PlaceStatisticModel;
import com.evtevio.core.models.ActivityStatisticModel;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPlacesServices {

    /**
     * Requests one page of the user's places, for example page 2 becomes "GET v1/user_places/2",
     * and delivers them in the order the server listed them.
     */
    public static void getUserPlaces(Context context, int page, final MyPlaceListCallback callback) {
        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.GET, "v1/user_places/" + page, null, new HMSimpleCallback() {
            @Override
            public void onSuccess(JSONObject response) {

                try {
                    // The reply must be an object with a "places" array; if that key is absent,
                    // getJSONArray throws and the caller gets onFailure(-1, ...) instead of an
                    // empty list.
                    JSONArray placesJSON = response.getJSONArray("places");
                    ArrayList<MyPlaceModel> places = new ArrayList<>();
                    for(int index = 0; index < placesJSON.length(); index++){
                        places.add(MyPlaceModel.parseJSON(placesJSON.getJSONObject(index)));
                    }
                    callback.onSuccess(places);
                } catch (JSONException e) {
                    // If any single entry fails to parse, the whole page fails, so the caller
                    // never sees a partial list.
                    e.printStackTrace();
                    callback.onFailure(-1, e.getMessage());
                }
            }

            @Override
            public void onSuccess(JSONArray response) {

            }

            @Override
            public void onFailure(int statusCode, String error) {
                // Network or HTTP errors keep the status code from HMConnection, which keeps them
                // apart from the -1 used for parse errors above.
                callback.onFailure(statusCode, error);
            }
        });
    }

    /**
     * Same flow as getUserPlaces, but against the removed places, for example page 2 becomes
     * "v1/user_places/2/removed".
     */
    public static void getUserPlacesRemoved(Context context, int page, final MyPlaceListCallback callback) {
        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.GET, "v1/user_places/" + page + "/removed", null, new HMSimpleCallback() {
            @Override
            public void onSuccess(JSONObject response) {

                try {
                    JSONArray placesJSON = response.getJSONArray("places");
                    ArrayList<MyPlaceModel> places = new ArrayList<>();
                    for(int index = 0; index < placesJSON.length(); index++){
                        places.add(MyPlaceModel.parseJSON(placesJSON.getJSONObject(index)));
                    }
                    callback.onSuccess(places);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure(-1, e.getMessage());
                }
            }

            @Override
            public void onSuccess(JSONArray response) {

            }

            @Override
            public void onFailure(int statusCode, String error) {
                callback.onFailure(statusCode, error);
            }
        });
    }

    /**
     * Fetches one place's statistics and its per-activity breakdown in one request, returning both
     * through a single onSuccess call.
     */
    public static void getPlaceStatistic(Context context, int placeId, final PlaceStatisticCallback callback) {
        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.GET, "v1/user_places/" + placeId + "/statistics", null, new HMSimpleCallback() {
            @Override
            public void onSuccess(JSONObject response) {

                try {
                    // Both "statistics" and "activities" must be present; if either is missing,
                    // onFailure(-1, ...) is sent and nothing else.
                    JSONObject placeStatisticJSON = response.getJSONObject("statistics");
                    JSONArray activityArrayJSON = response.getJSONArray("activities");

                    ArrayList<ActivityStatisticModel> activities = new ArrayList<>();
                    for(int idx = 0; idx < activityArrayJSON.length(); idx++){
                        activities.add(ActivityStatisticModel.parseJSON(activityArrayJSON.getJSONObject(idx)));
                    }
                    // Sorts the activities in ActivityStatisticModel's own natural ordering, so
                    // the list no longer follows the server's order.
                    Collections.sort(activities);

                    // The statistic is parsed after the activity list, so a bad "statistics"
                    // object discards the activities that were already built.
                    PlaceStatisticModel statistic = PlaceStatisticModel.parseJSON(placeStatisticJSON);

                    callback.onSuccess(statistic, activities);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure(-1, e.getMessage());
                }

            }

            @Override
            public void onSuccess(JSONArray response) {

            }

            @Override
            public void onFailure(int statusCode, String error) {
                callback.onFailure(statusCode, error);
            }
        });
    }

    /**
     * Sends the new label as a JSON body {"label": label} with PUT to "v1/user_places/<placeId>",
     * then passes the server's "message" string to the callback.
     */
    public static void setPlaceLabel(Context context, int placeId, String label, final StringCallback callback) {
        JSONObject body = new JSONObject();

        // A JSONException here is only printed, and the request is still sent with whatever the
        // body holds.
        try {
            body.put("label", label);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.PUT, "v1/user_places/" + placeId, body, new HMSimpleCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // With a null callback the reply is not parsed at all, so the request runs
                // fire-and-forget.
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
            public void onFailure(int statusCode, String error) {
                // Failures are dropped silently when no callback was given.
                if (callback != null) {
                    callback.onFailure(statusCode, error);
                }
            }
        });
    }

    /**
     * POSTs without a body to "v1/user_places/<placeId>/remove" and reports the server's
     * "message"; a reply without "message" becomes onFailure(-1, ...).
     */
    public static void removePlace(Context context, int placeId, final StringCallback callback) {
        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.POST, "v1/user_places/" + placeId + "/remove", null, new HMSimpleCallback() {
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
            public void onFailure(int statusCode, String error) {
                if (callback != null) {
                    callback.onFailure(statusCode, error);
                }
            }
        });
    }

    /**
     * Mirror of removePlace using the "/activate" path, with the same handling of a null callback
     * and of a missing "message".
     */
    public static void activatePlace(Context context, int placeId, final StringCallback callback) {
        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.POST, "v1/user_places/" + placeId + "/activate", null, new HMSimpleCallback() {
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
            public void onFailure(int statusCode, String error) {
                if (callback != null) {
                    callback.onFailure(statusCode, error);
                }
            }
        });
    }
}
