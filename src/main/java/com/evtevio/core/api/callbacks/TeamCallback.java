/*
 * onSuccess delivers a single TeamModel, and onFailure delivers an integer code and response text.
 */
package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.TeamModel;

public interface TeamCallback {
    void onSuccess(TeamModel team);

    void onFailure(int code, String response);
}
