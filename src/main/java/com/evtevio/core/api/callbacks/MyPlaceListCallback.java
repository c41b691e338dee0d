/*
 * onSuccess delivers the list of MyPlaceModel entries, and onFailure delivers an integer code and
 * response text.
 */
package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.MyPlaceModel;

import java.util.ArrayList;

public interface MyPlaceListCallback {
    void onSuccess(ArrayList<MyPlaceModel> places);

    void onFailure(int code, String response);
}
