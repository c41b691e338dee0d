/*
 * onSuccess delivers a PlaceStatisticModel together with a list of ActivityStatisticModel entries
 * from the core models package, and onFailure delivers a code and response text.
 */
package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.PlaceStatisticModel;
import com.evtevio.core.models.ActivityStatisticModel;

import java.util.ArrayList;

public interface PlaceStatisticCallback {
    void onSuccess(PlaceStatisticModel stats, ArrayList<ActivityStatisticModel> activityStats);

    void onFailure(int code, String response);
}
