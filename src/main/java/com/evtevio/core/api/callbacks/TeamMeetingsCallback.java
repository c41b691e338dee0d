/*
 * onSuccess delivers the list of TeamMeeting entries, and onFailure delivers an integer code and
 * response text.
 */
package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.TeamMeeting;

import java.util.ArrayList;

public interface TeamMeetingsCallback {
    void onSuccess(ArrayList<TeamMeeting> meetings);

    void onFailure(int code, String response);
}
