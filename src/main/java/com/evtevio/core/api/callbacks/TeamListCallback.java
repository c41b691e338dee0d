/*
 * onSuccess delivers the list of TeamModel entries, and onFailure delivers an integer code and
 * response text.
 */
package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.TeamModel;

import java.util.ArrayList;

public interface TeamListCallback {
    void onSuccess(ArrayList<TeamModel> teams);

    void onFailure(int code, String response);
}
