package com.evtevio.core.api.callbacks;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides Callback interface for the simple JSONObject or JSONArray responses.
 */

public interface HMSimpleCallback {
    /**
     * Two success overloads: one receives an object body, the other an array body.
     */
    void onSuccess(JSONObject response);

    void onSuccess(JSONArray response);

    void onFailure(int code, String response);
}
