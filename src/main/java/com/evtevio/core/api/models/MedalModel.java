/*
 * Medal record with text, title, icon and count, created either from server JSON by parseJSON or
 * locally by root, and stored as a DaoModel. getMedal passes the icon string to MedalUtils to get
 * a Bitmap.
 */
package com.evtevio.core.api.models;

import android.content.Context;
import android.graphics.Bitmap;

import br.ixtevan.reflectiondatabase.model.DaoModel;

import com.evtevio.core.utils.MedalUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Medal model provided by the server.
 */

public class MedalModel extends DaoModel {
    public String text;
    public String title;
    public String icon;
    public Integer count;

    /**
     * Builds a fixed starting medal locally, without any server data, with icon "0" and count 1.
     */
    public static MedalModel root() {
        MedalModel medalModel = new MedalModel();
        medalModel.icon = "0";
        medalModel.title = "New tree";
        medalModel.text = "Here you started to grow your tree";
        medalModel.count = 1;
        return medalModel;
    }

    /**
     * All four keys are required, and a missing one throws JSONException.
     */
    public static MedalModel parseJSON(JSONObject response) throws JSONException {
        MedalModel medalModel = new MedalModel();
        medalModel.text = response.getString("text");
        medalModel.title = response.getString("title");
        medalModel.icon = response.getString("icon");
        medalModel.count = response.getInt("count");
        return medalModel;
    }

    public Bitmap getMedal(Context context) {
        return MedalUtils.getMedal(context, icon);
    }
}
