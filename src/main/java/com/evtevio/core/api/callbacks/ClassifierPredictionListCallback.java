/*
 * onSuccess delivers a list of SimpleClassifierPredictionModel entries, and onFailure delivers an
 * integer code and response text.
 */
package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.SimpleClassifierPredictionModel;

import java.util.ArrayList;

public interface ClassifierPredictionListCallback {
    void onSuccess(ArrayList<SimpleClassifierPredictionModel> predictions);

    void onFailure(int code, String response);
}
