/*
 * Friend search result parsed from JSON, with email read from the mail key and name reachable only
 * through getName.
 */
package com.evtevio.core.api.models;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchFriendModel {
    public long id;
    private String name;
    public String email;

    public static SearchFriendModel parseJSON(JSONObject object) throws JSONException{
        SearchFriendModel model = new SearchFriendModel();
        model.id = object.getLong("id");
        model.name = object.getString("name");
        model.email = object.getString("mail");

        return model;
    }

    /**
     * Falls back to the part of the email before the first @ when name is empty.
     */
    public String getName(){
        if(name.length() > 0){
            return name;
        }else{
            return email.substring(0,email.indexOf("@"));
        }
    }
}
