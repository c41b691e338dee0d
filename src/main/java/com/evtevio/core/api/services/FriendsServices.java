/*
 * Wraps the friends endpoints: search, the friends list, pending requests, and the add, accept,
 * deny, remove and sharing-toggle actions. Each is a static call that sends one request through
 * HMConnection and reports through a typed callback. List replies are arrays whose entries wrap
 * the person under a user key, and each entry is parsed by the matching model's parseJSON. Action
 * replies carry a message string that is passed on as is. The single-friend actions all target
 * v1/friends/{id}, so the HTTP verb selects the action: POST adds or accepts, PUT changes a
 * sharing flag from a JSON body, and DELETE denies or removes. Parse errors become code -1, and
 * server failures forward their status code and message.
 */
package com.evtevio.core.api.services;

import android.content.Context;
import android.net.Uri;

import com.evtevio.core.api.HMConnection;
import com.evtevio.core.api.callbacks.FriendRequestsCallback;
import com.evtevio.core.api.callbacks.FriendsCallback;
import com.evtevio.core.api.callbacks.HMSimpleCallback;
import com.evtevio.core.api.callbacks.SearchFriendsCallback;
import com.evtevio.core.api.callbacks.StringCallback;
import com.evtevio.core.api.models.FriendModel;
import com.evtevio.core.api.models.FriendRequestModel;
import com.evtevio.core.api.models.SearchFriendModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method calls its callback without a null check, so callers must pass a non-null callback.
 */
public class FriendsServices {
    public static void searchForFriends(Context context, String query,
                                        final SearchFriendsCallback callback){
        // Uri.encode percent-encodes the query so spaces and slashes stay inside one path segment;
        // for example, "ann lee" is sent as "ann%20lee".
        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.GET, "v1/friends/search/" + Uri.encode(query), null, new HMSimpleCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try{
                    // A missing results key, or a result without a user object, throws here. The
                    // caller then gets -1 and no partial list.
                    JSONArray results = response.getJSONArray("results");
                    ArrayList<SearchFriendModel> models = new ArrayList<>();

                    for(int i = 0; i < results.length(); ++i){
                        // Each search result nests the profile under user; only that inner object
                        // is parsed.
                        SearchFriendModel model = SearchFriendModel.parseJSON(results.getJSONObject(i).getJSONObject("user"));
                        models.add(model);
                    }

                    callback.onSuccess(models);
                }catch (JSONException ex){
                    ex.printStackTrace();
                    callback.onFailure(-1, ex.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                callback.onFailure(statusCode, errorMessage);
            }

            // Array replies are ignored, so no callback fires if the reply is a JSONArray.
            @Override
            public void onSuccess(JSONArray response) {}
        });
    }

    /**
     * id is appended in decimal to the path and the POST has no body. acceptFriendRequest sends
     * the same verb to the same endpoint with a request's id.
     */
    public static void addFriend(Context context, long id, final StringCallback callback){
        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.POST, "v1/friends/" + id, null, new HMSimpleCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try{
                    // The reply must carry message; if it does not, the call is reported as
                    // failure -1 even though the server answered with success.
                    String message = response.getString("message");
                    callback.onSuccess(message);
                }catch (JSONException ex){
                    ex.printStackTrace();
                    callback.onFailure(-1, ex.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                callback.onFailure(statusCode, errorMessage);
            }

            @Override
            public void onSuccess(JSONArray response) {}
        });
    }

    /**
     * Loads the current friends as FriendModel objects, in the order of the reply's friends array.
     */
    public static void getFriendsList(Context context, final FriendsCallback callback){
        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.GET, "v1/friends", null, new HMSimpleCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try{
                    // The friends key is required; an empty array yields an empty list, not a
                    // failure.
                    JSONArray friends = response.getJSONArray("friends");
                    ArrayList<FriendModel> models = new ArrayList<>();

                    for(int i = 0; i < friends.length(); ++i){
                        FriendModel model = FriendModel.parseJSON(friends.getJSONObject(i).getJSONObject("user"));
                        models.add(model);
                    }

                    callback.onSuccess(models);
                }catch (JSONException ex){
                    ex.printStackTrace();
                    callback.onFailure(-1, ex.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                callback.onFailure(statusCode, errorMessage);
            }

            @Override
            public void onSuccess(JSONArray response) {}
        });
    }

    /**
     * Passes a null token, so HMConnection.sendSync uses the default one.
     */
    public static void getFriendsListSync(Context context, final FriendsCallback callback){
        getFriendsListSync(context, null, callback);
    }

    /**
     * userToken is handed to sendSync together with the same GET URL and null body that
     * getFriendsList uses.
     */
    public static void getFriendsListSync(Context context, String userToken,
                                     final FriendsCallback callback){
        String url = "v1/friends";
        JSONObject data = null;
        HMConnection.ConnectionMethod method = HMConnection.ConnectionMethod.GET;

        // Same parsing as getFriendsList, sent through sendSync with the given token.
        HMConnection.sendSync(context, method, url, data, userToken, new HMSimpleCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try{
                    JSONArray friends = response.getJSONArray("friends");
                    ArrayList<FriendModel> models = new ArrayList<>();

                    for(int i = 0; i < friends.length(); ++i){
                        FriendModel model = FriendModel.parseJSON(friends.getJSONObject(i).getJSONObject("user"));
                        models.add(model);
                    }

                    callback.onSuccess(models);
                }catch (JSONException ex){
                    ex.printStackTrace();
                    callback.onFailure(-1, ex.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                callback.onFailure(statusCode, errorMessage);
            }

            @Override
            public void onSuccess(JSONArray response) {}
        });
    }

    /**
     * Loads pending requests; each entry's user object becomes a FriendRequestModel.
     */
    public static void getFriendRequests(Context context, final FriendRequestsCallback callback){
        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.GET, "v1/friends/requests", null, new HMSimpleCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try{
                    // Entries are read from friend_requests, and any entry without a user object
                    // makes the whole call fail with -1.
                    JSONArray friendRequests = response.getJSONArray("friend_requests");
                    ArrayList<FriendRequestModel> models = new ArrayList<>();

                    for(int i = 0; i < friendRequests.length(); ++i){
                        FriendRequestModel model = FriendRequestModel.parseJSON(friendRequests.getJSONObject(i).getJSONObject("user"));
                        models.add(model);
                    }

                    callback.onSuccess(models);
                }catch (JSONException ex){
                    ex.printStackTrace();
                    callback.onFailure(-1, ex.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                callback.onFailure(statusCode, errorMessage);
            }

            @Override
            public void onSuccess(JSONArray response) {}
        });
    }

    /**
     * model must be non-null, since model.id is read while building the path, before any request
     * is sent.
     */
    public static void acceptFriendRequest(Context context, FriendRequestModel model, final StringCallback callback){
        HMConnection.connectWithMethod(
                context,
                HMConnection.ConnectionMethod.POST,
                "v1/friends/" + model.id,
                null,
                new HMSimpleCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try{
                            String message = response.getString("message");
                            callback.onSuccess(message);
                        }catch (JSONException ex){
                            ex.printStackTrace();
                            callback.onFailure(-1, ex.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        callback.onFailure(statusCode, errorMessage);
                    }

                    @Override
                    public void onSuccess(JSONArray response) {}
                });
    }

    /**
     * Sends DELETE to the request's id; removeFriend sends the identical request using a
     * FriendModel's id.
     */
    public static void denyFriendRequest(Context context, FriendRequestModel model, final StringCallback callback){
        HMConnection.connectWithMethod(
                context,
                HMConnection.ConnectionMethod.DELETE,
                "v1/friends/" + model.id,
                null,
                new HMSimpleCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try{
                            String message = response.getString("message");
                            callback.onSuccess(message);
                        }catch (JSONException ex){
                            ex.printStackTrace();
                            callback.onFailure(-1, ex.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        callback.onFailure(statusCode, errorMessage);
                    }

                    @Override
                    public void onSuccess(JSONArray response) {}
                });
    }

    /**
     * Sends the opposite of the model's current flag. The model itself is not changed here, so the
     * caller has to update or reload it after success.
     */
    public static void toggleMoodShare(Context context, FriendModel model, final StringCallback callback){
        JSONObject json = new JSONObject();

        try{
            // shareMood true sends 0 and false sends 1, so repeated calls on an unchanged model
            // keep sending the same value.
            json.put("share_mood", model.shareMood ? 0 : 1);
        }catch (JSONException ex){
            ex.printStackTrace();
        }

        // The PUT body carries only share_mood, so the location setting is not part of this
        // request.
        HMConnection.connectWithMethod(
                context,
                HMConnection.ConnectionMethod.PUT,
                "v1/friends/" + model.id,
                json,
                new HMSimpleCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try{
                            String message = response.getString("message");
                            callback.onSuccess(message);
                        }catch (JSONException ex){
                            ex.printStackTrace();
                            callback.onFailure(-1, ex.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        callback.onFailure(statusCode, errorMessage);
                    }

                    @Override
                    public void onSuccess(JSONArray response) {}
                });
    }

    /**
     * Works like toggleMoodShare but for share_location: true sends 0, false sends 1, and the
     * model is left as it is.
     */
    public static void toggleLocationShare(Context context, FriendModel model, final StringCallback callback){
        JSONObject json = new JSONObject();

        try{
            json.put("share_location", model.shareLocation ? 0 : 1);
        }catch (JSONException ex){
            ex.printStackTrace();
        }

        // The body carries only share_location, so the mood setting is not part of this request.
        HMConnection.connectWithMethod(
                context,
                HMConnection.ConnectionMethod.PUT,
                "v1/friends/" + model.id,
                json,
                new HMSimpleCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try{
                            String message = response.getString("message");
                            callback.onSuccess(message);
                        }catch (JSONException ex){
                            ex.printStackTrace();
                            callback.onFailure(-1, ex.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        callback.onFailure(statusCode, errorMessage);
                    }

                    @Override
                    public void onSuccess(JSONArray response) {}
                });
    }

    /**
     * model must be non-null, since model.id is read while building the DELETE path.
     */
    public static void removeFriend(Context context, FriendModel model, final StringCallback callback){
        HMConnection.connectWithMethod(
                context,
                HMConnection.ConnectionMethod.DELETE,
                "v1/friends/" + model.id,
                null,
                new HMSimpleCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try{
                            String message = response.getString("message");
                            // The server's message is passed on unchanged; a reply without it is
                            // reported as -1.
                            callback.onSuccess(message);
                        }catch (JSONException ex){
                            ex.printStackTrace();
                            callback.onFailure(-1, ex.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        callback.onFailure(statusCode, errorMessage);
                    }

                    @Override
                    public void onSuccess(JSONArray response) {}
                });
    }
}
