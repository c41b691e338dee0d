/*
 * Result interface for a list of activities: onSuccess receives the ActivityModel list, and
 * onFailure receives an integer code and response text.
 */
package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.ActivityModel;

import java.util.ArrayList;

public interface ActivitiesListCallback {
    void onSuccess(ArrayList<ActivityModel> activities);

    void onFailure(int code, String response);
}
