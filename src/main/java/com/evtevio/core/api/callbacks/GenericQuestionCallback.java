/*
 * onSuccess delivers two lists in one call, the GenericQuestionModel questions and the
 * ActivityModel activities, and onFailure delivers a code and response text.
 */
package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.ActivityModel;
import com.evtevio.core.api.models.GenericQuestionModel;

import java.util.ArrayList;

public interface GenericQuestionCallback {
    void onSuccess(ArrayList<GenericQuestionModel> questions, ArrayList<ActivityModel> activities);

    void onFailure(int code, String response);
}
