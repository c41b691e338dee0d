/*
 * Sends JSON requests to a REST service, either through a pair of shared loopj clients or, for
 * blocking calls, through HttpURLConnection. initialize must run first: it creates both clients
 * once and stores the default bearer token, which setUserToken can later replace.
 * connectWithMethod prefixes BASE_URL, sets or clears the Authorization header on the shared
 * client, and routes the response to an HMSimpleCallback; a JSON object whose status field isn't
 * 200 counts as failure. connectWithMethodPureUrl does the same for full addresses without a
 * token. connectSync and sendSync block the calling thread and return whether the server answered
 * 200 OK.
 */
package com.evtevio.core.api;

import android.content.Context;
import android.os.Looper;

import com.evtevio.core.api.callbacks.HMSimpleCallback;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.core.utils.LogUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class HMConnection {
    // The system property hm.base_url points the app at another service.
    public static final String BASE_URL = System.getProperty("hm.base_url", "https://api.service.example/");
    private static final String TAG = "HMConnection";
    private static final int HTTP_SUCCESS = 200;

    /**
     * Also serves as the "already initialized" marker in initialize. Until then both clients are
     * null, and the connect methods return early without ever calling the callback.
     */
    private static AsyncHttpClient asyncClient = null;
    /**
     * Typed as AsyncHttpClient so getClient can return either client. It holds a SyncHttpClient,
     * which runs the request and its handler on the calling thread.
     */
    private static AsyncHttpClient syncClient = null;

    /**
     * Only the first call creates the clients; later calls just replace the token. The JSON
     * content type and the 20,000 ms timeout go only onto the client that matches the calling
     * thread. Called from a Looper thread, asyncClient gets them and syncClient keeps the library
     * defaults.
     */
    public static void initialize(String token) {
        if (asyncClient == null) {
            asyncClient = new AsyncHttpClient();
            syncClient = new SyncHttpClient();

            if (Looper.myLooper() == null) {
                syncClient.addHeader("Content-Type", "application/json");
                syncClient.setTimeout(20 * 1000);
            } else {
                asyncClient.addHeader("Content-Type", "application/json");
                asyncClient.setTimeout(20 * 1000);
            }
        }

        // Runs on every call, so calling initialize again has the same effect as setUserToken.
        userToken = token;
    }

    // Threads without a Looper cannot receive async callbacks, so they use the synchronous client.
    private static AsyncHttpClient getClient() {
        if (Looper.myLooper() == null) {
            return syncClient;
        } else {
            return asyncClient;
        }
    }

    /**
     * Default token shared by all requests. The per-call userToken parameters shadow this field,
     * which is why the methods refer to it as HMConnection.userToken.
     */
    private static String userToken = null;

    /**
     * Affects only requests made after this call, because connectWithMethod and sendSync read the
     * field when they build each request. Null stops the header for later calls that pass no token
     * of their own.
     */
    public static void setUserToken (String token) {
        userToken = token;
    }

    /**
     * Uses requestURL exactly as given, without BASE_URL, so the caller supplies the full address.
     * No Authorization header goes out: one that connectWithMethod left on the shared client is
     * removed first.
     */
    public static void connectWithMethodPureUrl(Context context, ConnectionMethod type, String requestURL, JSONObject params, final HMSimpleCallback callback) {
        AsyncHttpClient client = getClient();

        // Reached before initialize has run; the callback is never invoked, so a caller waiting on
        // it gets no answer.
        if (client == null) {
            return;
        }

        try {
            // A null params becomes an empty object, so the body is always valid JSON ("{}") and
            // the debug toString(2) cannot hit a null.
            if (params == null) {
                params = new JSONObject();
            }

            if (HMUtils.isDebug()) {
                LogUtils.log(TAG, "==Connection Parameters==");
                LogUtils.log(TAG, params.toString(2));

                LogUtils.log(TAG, "==URL==");
                LogUtils.log(TAG, BASE_URL + requestURL);
            }

            // The address may be another host, which must not receive the service's token.
            client.removeHeader("Authorization");

            // The library calls the JSONObject or the JSONArray overload depending on how the
            // response body parses.
            JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    try {
                        if (HMUtils.isDebug()) {
                            LogUtils.log(TAG, "==On Success=JSONObject==");
                            LogUtils.log(TAG, response.toString(2));
                        }
                    } catch (Exception e) {
                    }

                    // Example: {"status":404,"message":"Not found"} gives onFailure(404, "Not
                    // found"), while {"status":200} or a body without status goes on to onSuccess.
                    if (response.has("status")) {
                        try {
                            int result = response.getInt("status");
                            if (result != HTTP_SUCCESS) {
                                String message = response.getString("message");
                                callback.onFailure(result, message);
                                return;
                            }
                        }catch (Exception e) {
                            // A status that isn't a number, or a missing message, makes getInt or
                            // getString throw; that is reported as -1 with the exception's
                            // message.
                            callback.onFailure(-1,e.getMessage());
                            return;
                        }
                    }

                    callback.onSuccess(response);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);

                    try {
                        if (HMUtils.isDebug()) {
                            LogUtils.log(TAG, "==On Success=JSONArray==");
                            LogUtils.log(TAG, response.toString(2));
                        }
                    } catch (Exception e) {
                    }

                    callback.onSuccess(response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    super.onFailure(statusCode, headers, response, throwable);

                    // Any exception from logging is swallowed so that the callback below still
                    // runs.
                    try {
                        if (HMUtils.isDebug()) {
                            LogUtils.log(TAG, "==On Failure==");
                            LogUtils.log(TAG, response);
                        }
                    } catch (Exception e) {
                    }

                    callback.onFailure(statusCode, statusCode + " - " + throwable.getLocalizedMessage());
                }

                // A JSON error body, or none at all (a timeout), is reported the same way.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    super.onFailure(statusCode, headers, throwable, response);
                    callback.onFailure(statusCode, statusCode + " - " + throwable.getLocalizedMessage());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
                    super.onFailure(statusCode, headers, throwable, response);
                    callback.onFailure(statusCode, statusCode + " - " + throwable.getLocalizedMessage());
                }
            };

            // getBytes("UTF-8") throws a checked exception; the outer catch reports it as -1.
            ByteArrayEntity entity = new ByteArrayEntity(params.toString().getBytes("UTF-8"));

            entity.setContentType(new BasicHeader("Content-Type", "application/json"));

            // GET and DELETE carry the same JSON body, through the overloads that take an entity.
            switch (type) {
                case GET:
                    client.get(context, requestURL, entity, "application/json", handler);
                    break;
                case DELETE:
                    client.delete(context, requestURL, entity, "application/json", handler);
                    break;
                case POST:
                    client.post(context, requestURL, entity, "application/json", handler);
                    break;
                case PUT:
                    client.put(context, requestURL, entity, "application/json", handler);
                    break;
            }
        } catch (Exception e) {
            // Covers only errors raised while building or starting the request. Server errors
            // arrive through the handler instead.
            e.printStackTrace();

            callback.onFailure(-1, e.getMessage());
        }
    }

    public static void connectWithMethod(Context context, ConnectionMethod type, String requestURL, JSONObject params, final HMSimpleCallback callback) {
        // Passes a null token so that the default token from initialize or setUserToken applies.
        connectWithMethod(context, type, requestURL, params, null, callback);
    }

    /**
     * A non-null userToken overrides the default token for this call. When both are null, no
     * Authorization header is sent. The header is set on, or removed from, the shared client object.
     */
    public static void connectWithMethod(Context context, ConnectionMethod type, String requestURL, JSONObject params, String userToken, final HMSimpleCallback callback) {
        AsyncHttpClient client = getClient();

        if (client == null) {
            return;
        }

        try {
            if (params == null) {
                params = new JSONObject();
            }

            // Precedence is the per-call token, then the default token, then no header. The
            // removal matters because a header added by an earlier call would otherwise stay on
            // the shared client.
            if (userToken == null) {
                if (HMConnection.userToken != null) {
                    client.addHeader("Authorization", "Bearer " + HMConnection.userToken);
                } else {
                    client.removeHeader("Authorization");
                }
            } else {
                client.addHeader("Authorization", "Bearer " + userToken);
            }

            if (HMUtils.isDebug()) {
                LogUtils.log(TAG, "==Connection Parameters==");
                LogUtils.log(TAG, params.toString(2));

                LogUtils.log(TAG, "==URL==");
                LogUtils.log(TAG, BASE_URL + requestURL);
            }

            // Same response handling as in connectWithMethodPureUrl: a JSON object whose status
            // isn't 200 is reported as failure.
            JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    try {
                        if (HMUtils.isDebug()) {
                            LogUtils.log(TAG, "==On Success=JSONObject==");
                            LogUtils.log(TAG, response.toString(2));
                        }
                    } catch (Exception e) {
                    }

                    if (response.has("status")) {
                        try {
                            int result = response.getInt("status");
                            if (result != HTTP_SUCCESS) {
                                String message = response.getString("message");
                                callback.onFailure(result, message);
                                return;
                            }
                        }catch (Exception e) {
                            callback.onFailure(-1,e.getMessage());
                            return;
                        }
                    }

                    callback.onSuccess(response);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);

                    try {
                        if (HMUtils.isDebug()) {
                            LogUtils.log(TAG, "==On Success=JSONArray==");
                            LogUtils.log(TAG, response.toString(2));
                        }
                    } catch (Exception e) {
                    }

                    callback.onSuccess(response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    super.onFailure(statusCode, headers, response, throwable);

                    try {
                        if (HMUtils.isDebug()) {
                            LogUtils.log(TAG, "==On Failure==");
                            LogUtils.log(TAG, response);
                        }
                    } catch (Exception e) {
                    }

                    callback.onFailure(statusCode, statusCode + " - " + throwable.getLocalizedMessage());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    super.onFailure(statusCode, headers, throwable, response);
                    callback.onFailure(statusCode, statusCode + " - " + throwable.getLocalizedMessage());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
                    super.onFailure(statusCode, headers, throwable, response);
                    callback.onFailure(statusCode, statusCode + " - " + throwable.getLocalizedMessage());
                }
            };

            ByteArrayEntity entity = new ByteArrayEntity(params.toString().getBytes("UTF-8"));

            entity.setContentType(new BasicHeader("Content-Type", "application/json"));

            switch (type) {
                case GET:
                    client.get(context, BASE_URL + requestURL, entity, "application/json", handler);
                    break;
                case DELETE:
                    client.delete(context, BASE_URL + requestURL, entity, "application/json", handler);
                    break;
                case POST:
                    client.post(context, BASE_URL + requestURL, entity, "application/json", handler);
                    break;
                case PUT:
                    client.put(context, BASE_URL + requestURL, entity, "application/json", handler);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();

            callback.onFailure(-1, e.getMessage());
        }
    }

    public static boolean connectSync(Context context, ConnectionMethod type, String requestURL, JSONObject params) {
        // Passes a null token so that the default token applies.
        return connectSync(context, type, requestURL, params, null);
    }

    public static boolean connectSync(Context context, ConnectionMethod type, String requestURL, JSONObject params, String userToken) {
        // A null or empty object sends no request and reports true, so "nothing to send" counts as
        // done.
        if (params == null || params.length() == 0) {
            return true;
        } else {
            return sendSync(context, type, requestURL, params, userToken, null);
        }
    }

    public static boolean connectSync(Context context, ConnectionMethod type, String requestURL, JSONArray params) {
        // Passes a null token so that the default token applies.
        return connectSync(context, type, requestURL, params, null);
    }

    public static boolean connectSync(Context context, ConnectionMethod type, String requestURL, JSONArray params, String userToken) {
        // Same rule for arrays: [] returns true without opening a connection.
        if (params == null || params.length() == 0) {
            return true;
        } else {
            return sendSync(context, type, requestURL, params, userToken, null);
        }
    }

    /**
     * Blocks until the response is read, so it belongs off the main thread. Returns true only for
     * a 200 response. Any other status or exception returns false and, when callback is non-null,
     * calls onFailure.
     */
    public static boolean sendSync(Context context, ConnectionMethod type, String requestURL, Object params, String userToken, final HMSimpleCallback callback) {
        try {
            // A malformed address throws here and ends in the catch below, returning false.
            URL url = new URL(BASE_URL + requestURL);

            if (HMUtils.isDebug()) {
                LogUtils.log(TAG, "==[SYNC] Connection Parameters==");
                if (params != null) {
                    LogUtils.log(TAG, params.toString());
                }

                LogUtils.log(TAG, "==URL==");
                LogUtils.log(TAG, BASE_URL + requestURL);
            }

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            boolean output = false;

            switch (type) {
                case GET: {
                    connection.setRequestMethod("GET");
                    // GET sends no body, so params are ignored for GET.
                    output = false;
                    break;
                }
                case DELETE: {
                    connection.setRequestMethod("DELETE");
                    output = true;
                    break;
                }
                case POST: {
                    connection.setRequestMethod("POST");
                    output = true;
                    break;
                }
                case PUT: {
                    connection.setRequestMethod("PUT");
                    output = true;
                    break;
                }
            }

            // Must be set before the output stream is requested or the connection opened.
            connection.setDoOutput(output);

            connection.setRequestProperty("Content-type", "application/json");

            // Same token precedence as connectWithMethod. There is nothing to remove here, because
            // each call opens a fresh connection.
            if (userToken == null) {
                if (HMConnection.userToken != null) {
                    connection.setRequestProperty("Authorization", "Bearer " + HMConnection.userToken);
                }
            } else {
                connection.setRequestProperty("Authorization", "Bearer " + userToken);
            }

            if (output) {
                // params.toString() yields the JSON text, and println adds a line terminator.
                // Asking for the output stream opens the connection, so the request starts here
                // for methods that carry a body.
                PrintStream printStream = new PrintStream(connection.getOutputStream());
                printStream.println(params);
            }

            // Opens the connection for GET. For the other methods it is already open, and a
            // repeated connect has no effect.
            connection.connect();

            int status = connection.getResponseCode();

            if (HMUtils.isDebug()) {
                LogUtils.log(TAG, "STATUS - " + status);
            }

            // Only exactly 200 counts as success: a 201 or 204 takes the error branch and returns
            // false.
            if (status == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are rejoined with '\n', so the text parsed below keeps its line
                    // structure.
                    builder.append(line).append('\n');
                }
                reader.close();

                // A body that isn't a JSON object, such as an array or empty text, is only logged.
                // The callback is then never called, yet the method still returns true.
                try {
                    JSONObject json = new JSONObject(builder.toString());
                    if (HMUtils.isDebug()) {
                        LogUtils.log(TAG, "==On Success=JSONObject==");
                        LogUtils.log(TAG, json.toString(2));
                    }

                    if (callback != null) {
                        callback.onSuccess(json);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogUtils.log(TAG, "OK - " + builder.toString());
                }

                return true;
            } else {
                // The error body is read only for the log. The callback receives the status code
                // and the HTTP reason phrase, not the body.
                InputStream inputStream = connection.getErrorStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append('\n');
                }
                reader.close();

                LogUtils.log(TAG, "[ERROR] " + builder.toString());

                if (callback != null) {
                    callback.onFailure(status, connection.getResponseMessage());
                }
            }
        } catch (Exception e) {
            // I/O errors and bad addresses are reported with the code -1.
            e.printStackTrace();

            if (callback != null) {
                callback.onFailure(-1, e.getMessage());
            }
        }

        // Reached after an error status or an exception.
        return false;
    }

    /**
     * Chooses the HTTP verb. In the loopj path all four carry the JSON body; in sendSync every
     * verb except GET does.
     */
    public enum ConnectionMethod {
        GET,
        POST,
        DELETE,
        PUT
    }
}
