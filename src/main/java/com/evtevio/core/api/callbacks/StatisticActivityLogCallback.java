/*
 * onSuccess delivers a List, not an ArrayList, of StatisticActivityLogModel entries, and onFailure
 * delivers a code and response string.
 */
package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.StatisticActivityLogModel;

import java.util.List;

public interface StatisticActivityLogCallback {
    void onSuccess(List<StatisticActivityLogModel> response);

    void onFailure(int code, String responseString);
}
