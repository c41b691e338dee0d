/*
 * Outcome with no payload: onSuccess takes no arguments, and onFailure takes an integer code and
 * response text.
 */
package com.evtevio.core.api.callbacks;

public interface ConfirmCallback {
    void onSuccess();

    void onFailure(int code, String response);
}
