/*
 * onSuccess delivers the list of TeamMemberModel entries, and onFailure delivers an integer code
 * and response text.
 */
package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.TeamMemberModel;

import java.util.ArrayList;

public interface TeamMemberListCallback {
    void onSuccess(ArrayList<TeamMemberModel> members);

    void onFailure(int code, String response);
}
