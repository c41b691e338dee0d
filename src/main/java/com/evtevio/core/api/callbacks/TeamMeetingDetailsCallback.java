/*
 * onSuccess delivers the list of TeamMeetingDetail entries, and onFailure delivers an integer code
 * and response text.
 */
package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.TeamMeetingDetail;

import java.util.ArrayList;

public interface TeamMeetingDetailsCallback {
    void onSuccess(ArrayList<TeamMeetingDetail> details);

    void onFailure(int code, String response);
}
