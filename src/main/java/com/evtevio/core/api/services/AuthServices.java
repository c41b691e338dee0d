/*
 * Wraps the account endpoints: login, signup, reading and saving the current user, push token
 * registration and the welcome summary. Each method sends its request through
 * HMConnection.connectWithMethod and handles the reply in an anonymous HMSimpleCallback that reads
 * a JSON object response. Parse errors are reported as status -1. Methods that take a token use
 * the connectWithMethod overload that carries it. The others use the overload without one. The
 * static pushTokenUpdated flag is shared state: it makes updatePushToken send at most one request
 * per process.
 */
package com.evtevio.core.api.services;

import android.content.Context;

import com.evtevio.core.api.HMConnection;
import com.evtevio.core.api.callbacks.HMSimpleCallback;
import com.evtevio.core.api.callbacks.MeCallback;
import com.evtevio.core.api.callbacks.StringCallback;
import com.evtevio.core.api.callbacks.WelcomeDataCallback;
import com.evtevio.core.api.models.ClassifierPredictionModel;
import com.evtevio.core.api.models.MeModel;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthServices {

    /**
     * Stays true for the life of the process once a non-null token has been submitted. Nothing
     * here resets it.
     */
    public static boolean pushTokenUpdated = false;

    /**
     * Posts the mail and password to "v1/auth" and passes the returned "token" string to the
     * callback. It catches Exception rather than only JSONException, so any error while reading
     * the token is reported as status -1. The callback must not be null.
     */
    public static void auth(Context context, String mail, String password, final StringCallback callback) {

        JSONObject postParams = new JSONObject();
        try {
            postParams.put("mail", mail);
            postParams.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.POST, "v1/auth", postParams, new HMSimpleCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    String token = response.getString("token");
                    callback.onSuccess(token);
                } catch (Exception e) {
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
     * Works like auth but posts to "v1/users", so a new account also comes back with a token.
     */
    public static void signup(Context context, String mail, String password, final StringCallback callback) {

        JSONObject postParams = new JSONObject();
        try {
            postParams.put("mail", mail);
            postParams.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.POST, "v1/users", postParams, new HMSimpleCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    String token = response.getString("token");
                    callback.onSuccess(token);
                } catch (Exception e) {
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
     * Reads the current user and parses the response into a MeModel, which is handed to the
     * callback.
     */
    public static void getMe(Context context, final MeCallback callback) {
        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.GET, "v1/me", null, new HMSimpleCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    MeModel me = MeModel.parseJSON(response);
                    callback.onSuccess(me);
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
     * Does the same as getMe but passes an explicit token to connectWithMethod.
     */
    public static void getMeWithToken(Context context, String token, final MeCallback callback) {
        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.GET, "v1/me", null, token, new HMSimpleCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    MeModel me = MeModel.parseJSON(response);
                    callback.onSuccess(me);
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
     * Delegates with a null token, which selects the same call path as the token-less requests.
     */
    public static void saveMe(Context context, JSONObject jsonObject, final StringCallback callback) {
        saveMe(context, jsonObject, null, callback);
    }

    /**
     * Sends the caller's JSON object unchanged as the body of a PUT to "v1/users". The server's
     * "message" string is passed to the callback.
     */
    public static void saveMe(Context context, JSONObject jsonObject, String token, final StringCallback callback) {

        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.PUT, "v1/users", jsonObject, token, new HMSimpleCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    String message = response.getString("message");
                    callback.onSuccess(message);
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

    public static void updatePushToken(Context context, String token, final StringCallback callback) {
        // The checks run in this order so that a null token returns before the flag is set, which
        // lets a later call with a real token still register it.
        if (AuthServices.pushTokenUpdated) {
            return;
        }

        if (token == null) {
            return;
        }

        // The flag is set before the request is sent and is not cleared on failure. A failed
        // request is therefore not retried by later calls in the same process.
        AuthServices.pushTokenUpdated = true;

        // Reads the device's default time zone ID, for example "America/New_York", and sends it
        // alongside the token.
        TimeZone tz = Calendar.getInstance().getTimeZone();

        JSONObject postParams = new JSONObject();
        try {
            postParams.put("token", token);
            postParams.put("timezone", tz.getID());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.PUT, "v1/users/update_push_token", postParams, new HMSimpleCallback() {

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
     * Fetches the counts of pending places and friend requests, an optional welcome message and an
     * optional classifier prediction. The two counts are required: if either is missing, the
     * callback's failure path runs with status -1.
     */
    public static void getWelcomeData(Context context, final WelcomeDataCallback callback) {
        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.GET, "v1/me/welcome_data", null, new HMSimpleCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                if (callback != null) {
                    try {
                        int pendingPlaces = response.getInt("pendentPlaces");
                        int pendingFriends = response.getInt("pendentFriendRequests");
                        String message;
                        // isNull also covers a missing key, so the message is null when the key is
                        // absent or null.
                        if (!response.isNull("welcomeMessage")) {
                            message = response.getString("welcomeMessage");
                        } else {
                            message = null;
                        }

                        // The prediction is parsed from the same top-level response. Any exception
                        // from that parse is discarded, so the callback gets null instead of a
                        // failure.
                        ClassifierPredictionModel prediction = null;
                        try {
                            prediction = ClassifierPredictionModel.parseJSON(response);
                        } catch (Exception e) {
                        }

                        callback.onSuccess(pendingPlaces, pendingFriends, message, prediction);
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
