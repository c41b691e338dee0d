/*
 * onSuccess delivers a String, and onFailure delivers an integer code and response text.
 */
package com.evtevio.core.api.callbacks;

public interface StringCallback {
    void onSuccess(String response);

    void onFailure(int code, String response);
}
