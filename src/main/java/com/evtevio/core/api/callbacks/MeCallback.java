/*
 * onSuccess delivers a single MeModel, and onFailure delivers an integer code and response text.
 */
package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.MeModel;

public interface MeCallback {
    void onSuccess(MeModel me);

    void onFailure(int code, String response);
}
