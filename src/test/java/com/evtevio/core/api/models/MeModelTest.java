/*
 * Parses a full MeModel from JSON, then applies an update whose weight is JSON null. It checks
 * that the weight becomes -1 while name and mail take the new values.
 */
package com.evtevio.core.api.models;

import com.evtevio.happimeter.AppTestCase;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MeModelTest extends AppTestCase {

    @Test
    public void takesAnUpdateWithoutAWeight() throws Exception {
        MeModel me = MeModel.parseJSON(new JSONObject().put("id", 1).put("weight", 70).put("lastlogin", "")
                .put("name", "Ann").put("gender", 1).put("signupat", "").put("mail", "ann@example.com"));

        // JSONObject.NULL is an explicit null value under the key, which is not the same as
        // leaving the key out.
        me.update(new JSONObject().put("weight", JSONObject.NULL).put("name", "Ann Lee").put("mail", "ann.lee@example.com"));

        assertEquals(-1, me.weight);
        assertEquals("Ann Lee", me.getName());
        assertEquals("ann.lee@example.com", me.mail);
    }
}
