package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.ClassifierPredictionModel;

/**
 * Success carries the pending place and friend request counts, the welcome message and a prediction
 * in a single call.
 */
public interface WelcomeDataCallback {
    void onSuccess(int pendingPlaces, int pendingFriends, String welcomeMessage, ClassifierPredictionModel prediction);

    void onFailure(int code, String response);

}
