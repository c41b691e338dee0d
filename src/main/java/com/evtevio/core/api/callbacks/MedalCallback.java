/*
 * onSuccess delivers the list of MedalModel entries, and onFailure delivers an integer code and
 * response text.
 */
package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.MedalModel;

import java.util.ArrayList;

public interface MedalCallback {
    void onSuccess(ArrayList<MedalModel> medals);

    void onFailure(int code, String response);
}
