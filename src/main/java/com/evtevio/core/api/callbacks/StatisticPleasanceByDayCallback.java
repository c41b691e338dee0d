/*
 * onSuccess delivers a List of StatisticPleasanceByDayModel entries, and onFailure delivers an
 * integer code and response string.
 */
package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.StatisticPleasanceByDayModel;

import java.util.List;

public interface StatisticPleasanceByDayCallback {
    void onSuccess(List<StatisticPleasanceByDayModel> response);

    void onFailure(int code, String responseString);
}
