/*
 * onSuccess delivers a boxed Integer, which may be null, and onFailure delivers an integer code
 * and response text.
 */
package com.evtevio.core.api.callbacks;

public interface IntegerCallback {
    void onSuccess(Integer responseInteger);

    void onFailure(int code, String response);
}
