/*
 * Serializable friend record built from server JSON. It holds the friend's identity, two mood
 * numbers, a list of shared friend ids, the sharing flags and an optional location. parseJSON
 * requires every key except friends_location, and toJson writes the same shape back, including
 * friends_location only when one was parsed. The location is kept as two doubles plus a
 * hasLocation flag, and getLocation builds a LatLng from them the first time it is called.
 */
package com.evtevio.core.api.models;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendModel implements Serializable {
    public long id;
    private String name;
    public String email;
    public boolean shareMood;
    public int pleasance;
    public int activation;
    public ArrayList<Long> sharedFriendIds;
    public boolean shareLocation;

    /**
     * Separates "no location" from a real location at 0,0, since latitude and longitude default to
     * 0.0.
     */
    private boolean hasLocation;
    private double latitude;
    private double longitude;
    /**
     * Transient, so Java serialization skips it. After deserialization it is null, and getLocation
     * rebuilds it from latitude and longitude.
     */
    private transient LatLng location;

    public static FriendModel parseJSON(JSONObject response) throws JSONException {
        FriendModel friendModel = new FriendModel();
        friendModel.id = response.getLong("id");
        friendModel.name = response.getString("name");
        // The server key "mail" maps to the email field.
        friendModel.email = response.getString("mail");
        friendModel.shareMood = response.getBoolean("share_mood");
        // pleasance and activation come from a nested "mood" object, and a missing "mood" key
        // throws JSONException.
        JSONObject moodJSON = response.getJSONObject("mood");
        friendModel.pleasance = moodJSON.getInt("pleasance");
        friendModel.activation = moodJSON.getInt("activation");
        JSONArray sharedFriendsJSON = response.getJSONArray("shared_friend_ids");
        friendModel.sharedFriendIds = new ArrayList<>();
        for (int i = 0; i < sharedFriendsJSON.length(); i++) {
            friendModel.sharedFriendIds.add(sharedFriendsJSON.getLong(i));
        }

        friendModel.shareLocation = response.getBoolean("share_location");
        // friends_location is optional, and its absence sets hasLocation to false, which makes
        // getLocation return null.
        if(response.has("friends_location")) {
            friendModel.hasLocation = true;
            friendModel.latitude = response.getJSONObject("friends_location").getDouble("latitude");
            friendModel.longitude = response.getJSONObject("friends_location").getDouble("longitude");
        } else {
            friendModel.hasLocation = false;
        }
        return friendModel;
    }

    /**
     * Uses name when it is non-empty. Otherwise it returns the text before the '@' in email; if
     * '@' is at index 3, substring(0, 3) gives the first three characters. This fallback expects
     * email to contain '@'.
     */
    public String getName() {
        if (name.length() > 0) {
            return name;
        } else {
            return email.substring(0, email.indexOf("@"));
        }
    }

    /**
     * Builds two labelled lines, for example activation 3 and pleasance 5 give "Activation :
     * 3\nPleasance : 5".
     */
    public String predicitionString() {
        return "Activation : " + activation + "\nPleasance : " + pleasance;
    }

    /**
     * Returns null when hasLocation is false. Otherwise it creates the LatLng once and returns the
     * same cached instance on later calls.
     */
    public LatLng getLocation() {
        if (hasLocation && location == null) {
            location = new LatLng(latitude, longitude);
        }
        return location;
    }

    public JSONObject toJson() {
        JSONObject response = new JSONObject();
        try {
            response.put("id", id);
            response.put("name", name);
            response.put("mail", email);
            response.put("share_mood", shareMood);
            JSONObject mood = new JSONObject();
            mood.put("pleasance", pleasance);
            mood.put("activation", activation);
            response.put("mood", mood);
            JSONArray sharedFriendIds = new JSONArray();
            // Copies the id list into a JSONArray element by element; sharedFriendIds must not be
            // null here.
            for (int i = 0; i < this.sharedFriendIds.size(); i++) {
                sharedFriendIds.put(this.sharedFriendIds.get(i));
            }
            response.put("shared_friend_ids", sharedFriendIds);
            response.put("share_location", shareLocation);
            // The location object is written only when hasLocation is set, so parsing this output
            // again gives the same hasLocation value.
            if(this.hasLocation) {
                JSONObject location = new JSONObject();
                location.put("latitude", latitude);
                location.put("longitude",longitude);
                response.put("friends_location",location);
            }
        } catch (JSONException e) {
            // A JSONException is printed and the partly filled object is returned.
            e.printStackTrace();
        }
        return response;
    }
}
