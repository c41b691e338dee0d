/*
 * onSuccess delivers the list of TreeNodeModel entries, and onFailure delivers an integer code and
 * response text.
 */
package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.TreeNodeModel;

import java.util.ArrayList;

public interface TreeNodeListCallback {
    void onSuccess(ArrayList<TreeNodeModel> nodes);

    void onFailure(int code, String response);
}
