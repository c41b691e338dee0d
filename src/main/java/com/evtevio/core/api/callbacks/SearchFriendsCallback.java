/*
 * onSuccess delivers the list of SearchFriendModel entries, and onFailure delivers an integer code
 * and response text.
 */
package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.SearchFriendModel;

import java.util.ArrayList;

public interface SearchFriendsCallback {
    void onSuccess(ArrayList<SearchFriendModel> friends);

    void onFailure(int code, String response);
}
