/*
 * onSuccess delivers the list of FriendModel entries, and onFailure delivers an integer code and
 * response text.
 */
package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.FriendModel;

import java.util.ArrayList;

public interface FriendsCallback {
    void onSuccess(ArrayList<FriendModel> friends);

    void onFailure(int code, String response);
}
