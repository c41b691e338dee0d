/*
 * onSuccess delivers one ClassifierPredictionModel, and onFailure delivers an integer code and
 * response text.
 */
package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.ClassifierPredictionModel;

public interface ClassifierPredictionCallback {
    void onSuccess(ClassifierPredictionModel predictions);

    void onFailure(int code, String response);
}
