/*
 * Converts one activity entry between server JSON and a DaoModel object whose id is marked
 * @PrimaryKey. parseJSON reads id, name, icon and an optional enabled flag, and toJson writes the
 * same four keys back. imageResource turns the stored icon file name into an image resource
 * through ActivityUtils.
 */
package com.evtevio.core.api.models;

import android.content.Context;

import br.ixtevan.reflectiondatabase.model.DaoModel;
import br.ixtevan.reflectiondatabase.model.PrimaryKey;

import com.evtevio.core.utils.ActivityUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity model provided by the server.
 * <p>
 * <code>
 * [
 * {
 * "id": 0,
 * "name": "Being alone",
 * "icon": "icon_activity_alone.png",
 * "enabled": 1
 * },
 * {
 * "id": 1,
 * "name": "Meditation",
 * "icon": "icon_medicin.png",
 * "enabled": 1
 * },
 * {
 * "id": 62,
 * "name": "Yoga",
 * "icon": "icon_worshop_yoga.png",
 * "enabled": 1
 * },
 * ]
 * </code>
 */

public class ActivityModel extends DaoModel {
    @PrimaryKey
    public Long id;
    public String name;
    public String icon;
    public boolean enabled;

    public static ActivityModel parseJSON(JSONObject response) throws JSONException {
        ActivityModel activityModel = new ActivityModel();
        // The id, name and icon keys are required, and a missing key makes the getter throw
        // JSONException, which parseJSON passes on.
        activityModel.id = response.getLong("id");
        activityModel.name = response.getString("name");
        activityModel.icon = response.getString("icon");
        // A missing enabled key means the activity is enabled. When the key is present, only the
        // value 1 gives true, so 0 or 2 both give false.
        if (response.has("enabled")) {
            activityModel.enabled = response.getInt("enabled") == 1;
        } else {
            activityModel.enabled = true;
        }
        return activityModel;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject response = new JSONObject();
        response.put("id", id);
        response.put("name", name);
        response.put("icon", icon);
        // The flag is written as the integer 1 or 0 because parseJSON reads it with getInt, so a
        // round trip keeps the value.
        if (enabled) {
            response.put("enabled", 1);
        } else {
            response.put("enabled", 0);
        }
        return response;
    }

    /**
     * Resolves the icon file name through ActivityUtils; the Context is needed for that lookup.
     */
    public int imageResource(Context context) {
        return ActivityUtils.imageResource(context, this.icon);
    }
}
