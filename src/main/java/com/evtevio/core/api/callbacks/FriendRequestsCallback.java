/*
 * onSuccess delivers the list of FriendRequestModel entries, and onFailure delivers an integer
 * code and response text.
 */
package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.FriendRequestModel;

import java.util.ArrayList;

public interface FriendRequestsCallback {
    void onSuccess(ArrayList<FriendRequestModel> requests);

    void onFailure(int code, String response);
}
