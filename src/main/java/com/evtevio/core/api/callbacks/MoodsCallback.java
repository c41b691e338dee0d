/*
 * onSuccess delivers the list of MoodModel entries, and onFailure delivers an integer code and a
 * reason string.
 */
package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.MoodModel;

import java.util.ArrayList;

public interface MoodsCallback {
    void onSuccess(ArrayList<MoodModel> moods);

    void onFailure(int code, String reason);
}
