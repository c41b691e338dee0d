package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.ClassifierPredictionModel;

/**
 * Success carries two counts, a skin string and a prediction in a single call.
 */
public interface WelcomeDataCallback {
    void onSuccess(int unrespondedQuestions, int activities, String skin, ClassifierPredictionModel prediction);

    void onFailure(int code, String response);

}
