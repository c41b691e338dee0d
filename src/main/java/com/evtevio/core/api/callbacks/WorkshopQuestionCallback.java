/*
 * onSuccess delivers a single WorkshopQuestionModel, and onFailure delivers an integer code and
 * response text.
 */
package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.WorkshopQuestionModel;

public interface WorkshopQuestionCallback {
    void onSuccess(WorkshopQuestionModel question);

    void onFailure(int code, String response);
}
