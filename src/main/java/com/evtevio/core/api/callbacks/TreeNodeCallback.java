package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.TreeNodeModel;

/**
 * Success reports the node together with an int tries count; failure gives a code and text.
 */
public interface TreeNodeCallback {
    void onSuccess(TreeNodeModel node, int tries);

    void onFailure(int code, String response);
}
