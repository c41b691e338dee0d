/*
 * Friend request record parsed from JSON with the keys id, mail (stored as email) and name.
 * getName returns name, or the text before the '@' in email when name is empty.
 */
package com.evtevio.core.api.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendRequestModel implements Serializable {
    public long id;
    public String name;
    public String email;

    public static FriendRequestModel parseJSON(JSONObject response) throws JSONException {
        FriendRequestModel model = new FriendRequestModel();
        model.id = response.getLong("id");
        model.email = response.getString("mail");
        model.name = response.getString("name");
        return model;
    }

    public String getName() {
        if (name.length() > 0) {
            return name;
        } else {
            return email.substring(0, email.indexOf("@"));
        }
    }
}
