/*
 * onSuccess delivers a List of StatisticTopActivityModel entries, and onFailure delivers an
 * integer code and response string.
 */
package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.StatisticTopActivityModel;

import java.util.List;

public interface StatisticTopActivityCallback {
    void onSuccess(List<StatisticTopActivityModel> response);

    void onFailure(int code, String responseString);
}
