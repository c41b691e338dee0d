/*
 * Holds the content shown for one tree node: an icon, a title, text and a creation date. The
 * content comes either from JSON or, for the root, from fixed values written by setRoot. getMedal
 * turns the icon string into a bitmap through MedalUtils.
 */
package com.evtevio.core.api.models;

import android.content.Context;
import android.graphics.Bitmap;

import br.ixtevan.reflectiondatabase.model.DaoModel;

import com.evtevio.core.utils.DateUtils;
import com.evtevio.core.utils.MedalUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TreeBranchModel extends DaoModel {

    /**
     * Not read from JSON. TreeNodeModel.parseJson copies the owning node's id in here.
     */
    public Long nodeId;

    public String icon;
    public String title;
    public String text;
    public Date createdAt;

    public static TreeBranchModel parseJson(JSONObject jsonObject) throws JSONException {
        TreeBranchModel model = new TreeBranchModel();

        model.icon = jsonObject.getString("icon");
        model.title = jsonObject.getString("title");
        model.text = jsonObject.getString("text");
        model.createdAt = DateUtils.dateFromTimestamp(jsonObject.getString("created_at"));

        return model;
    }

    public Bitmap getMedal(Context context) {
        return MedalUtils.getMedal(context, icon);
    }

    /**
     * Overwrites any parsed content, including setting the icon to "0". createdAt is left
     * unchanged.
     */
    public void setRoot() {
        icon = "0";
        title = "New tree";
        text = "Here you started to grow your tree";
    }
}
