package com.evtevio.core.api.callbacks;

import com.evtevio.core.api.models.TreeNodeModel;

/**
 * Success reports the root node together with the tree's highest level; failure gives a code and
 * text.
 */
public interface TreeNodeCallback {
    void onSuccess(TreeNodeModel node, int highLevel);

    void onFailure(int code, String response);
}
