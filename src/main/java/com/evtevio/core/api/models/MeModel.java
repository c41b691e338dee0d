/*
 * Current user's profile, converted to and from JSON. weight, height, sportiness and age are
 * optional numbers stored as -1 when absent or null. parseJSON builds a complete object, update
 * merges a partial object into an existing one, and toJson leaves out the -1 fields. The name
 * helpers derive display strings from name, falling back to the part of mail before '@'.
 */
package com.evtevio.core.api.models;

import org.json.JSONException;
import org.json.JSONObject;

public class MeModel {
    public int id;
    public int weight;
    public int height;
    public String lastlogin;
    public int sportiness;
    private String name;
    public int gender;
    public int age;
    public String signupat;
    public String mail;

    public static MeModel parseJSON(JSONObject response) throws JSONException {
        MeModel me = new MeModel();
        me.id = response.getInt("id");
        // isNull is true both for a missing key and for JSON null, so either one gives -1. -1 is
        // the value toJson checks for before writing these four fields.
        if (!response.isNull("weight")) {
            me.weight = response.getInt("weight");
        } else {
            me.weight = -1;
        }
        if (!response.isNull("height")) {
            me.height = response.getInt("height");
        } else {
            me.height = -1;
        }
        // lastlogin, name, gender, signupat and mail are required, and a missing key throws
        // JSONException out of parseJSON.
        me.lastlogin = response.getString("lastlogin");
        if (!response.isNull("sportiness")) {
            me.sportiness = response.getInt("sportiness");
        } else {
            me.sportiness = -1;
        }
        me.name = response.getString("name");
        me.gender = response.getInt("gender");
        if (!response.isNull("age")) {
            me.age = response.getInt("age");
        } else {
            me.age = -1;
        }
        me.signupat = response.getString("signupat");
        me.mail = response.getString("mail");
        return me;
    }

    /**
     * Applies only the keys present. Like parseJSON, it maps an optional number that is JSON null to
     * -1. The first JSONException stops the update, so earlier fields stay changed and later ones
     * are skipped.
     */
    public void update(JSONObject response) {
        try {
            if (response.has("id")) {
                this.id = response.getInt("id");
            }
            if (response.has("weight")) {
                // Unlike parseJSON, a missing key leaves the current value unchanged here; only an
                // explicit JSON null resets the field to -1.
                this.weight = response.isNull("weight") ? -1 : response.getInt("weight");
            }
            if (response.has("height")) {
                this.height = response.isNull("height") ? -1 : response.getInt("height");
            }
            if (response.has("sportiness")) {
                this.sportiness = response.isNull("sportiness") ? -1 : response.getInt("sportiness");
            }
            if (response.has("gender")) {
                // gender has no null fallback here, so a JSON null throws and ends the update at
                // this point.
                this.gender = response.getInt("gender");
            }
            if (response.has("age")) {
                this.age = response.isNull("age") ? -1 : response.getInt("age");
            }
            if (response.has("lastlogin")) {
                this.lastlogin = response.getString("lastlogin");
            }
            if (response.has("name")) {
                this.name = response.getString("name");
            }
            if (response.has("signupat")) {
                this.signupat = response.getString("signupat");
            }
            if (response.has("mail")) {
                this.mail = response.getString("mail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields holding -1 are omitted, and parseJSON reads their absence as -1 again, so a round
     * trip keeps the value.
     */
    public JSONObject toJson() {
        JSONObject response = new JSONObject();
        try {
            response.put("id", this.id);
            if (this.weight != -1)
                response.put("weight", this.weight);
            if (this.height != -1)
                response.put("height", this.height);
            response.put("lastlogin", this.lastlogin);
            if (this.sportiness != -1)
                response.put("sportiness", this.sportiness);
            response.put("name", this.name);
            response.put("gender", this.gender);
            if (this.age != -1)
                response.put("age", this.age);
            response.put("signupat", this.signupat);
            response.put("mail", this.mail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Returns name when it is non-null and non-empty, then the text before '@' in mail, and
     * otherwise "". The mail fallback expects mail to contain '@'.
     */
    public String getName() {
        if (this.name != null && this.name.length() > 0) {
            return this.name;
        } else if (this.mail != null) {
            return this.mail.substring(0, mail.indexOf("@"));
        } else
            return "";
    }

    /**
     * Returns the text before the first space, for example "Abc Def Ghi" gives "Abc". A name
     * without a space is returned whole.
     */
    public String getAbrevName() {
        String name = getName();
        int splitPoint = name.indexOf(" ");
        if (splitPoint != -1) {
            return name.substring(0, splitPoint);
        } else {
            return name;
        }
    }

    /**
     * Builds initials from the display name. "Abc Def" has its space at 3 and its surname at 4,
     * giving "A D". For "Abc ", surnameStart reaches 4, which equals the length, so it falls back
     * to 3, which equals splitPoint; the length 4 is greater than 2, so "b" is appended and the
     * result is "Ab".
     */
    public String getAbrevNameSur() {
        String name = getName();
        StringBuilder s = new StringBuilder();
        int splitPoint = name.indexOf(" ");
        if (splitPoint != -1) {
            s.append(name.substring(0, 1));

            int surnameStart = splitPoint + 1;
            // Skips repeated spaces so the surname initial is its first non-space character.
            while (surnameStart < name.length() && name.charAt(surnameStart) == ' ') {
                surnameStart++;
            }
            if (surnameStart >= name.length()) {
                surnameStart = name.length() - 1;
            }
            if (surnameStart != splitPoint) {
                s.append(" " + name.charAt(surnameStart));
            } else {
                if (name.length() > 2) {
                    s.append(name.substring(1, 2));
                }
            }
            return s.toString();
        } else {
            // With no space, the first two characters are returned: "Abc" gives "Ab", "A" gives
            // "A", and "" gives "".
            return name.substring(0, Math.min(2, name.length()));
        }
    }

    /**
     * Returns the raw name field, which can be null or empty, without the mail fallback that
     * getName applies.
     */
    public String realName() {
        return name;
    }
}
