/*
 * Signs a user up so a session is stored, then sends a POST with an empty JSON body through
 * connectWithMethodPureUrl to a complete backend address and expects the failure branch with
 * status 401. Each of the three callback branches writes to one shared reference, so whichever
 * answer arrives is the one compared.
 */
package com.evtevio.core.api;

import android.app.Application;

import com.evtevio.core.api.callbacks.HMSimpleCallback;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;

public class HMConnectionTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sendsNoTokenToAFullAddressAndReportsItsErrorStatus() {
        // The returned user is not needed. The sign-up matters only because it leaves a stored
        // session, so the 401 cannot come from nobody being logged in.
        TestSupport.signUp(app, TestSupport.newMail(), "secret1");

        // the upload path answers a refused request with the HTTP status and a JSON body
        AtomicReference<Object> result = new AtomicReference<>();
        HMConnection.connectWithMethodPureUrl(app, HMConnection.ConnectionMethod.POST, HMConnection.BASE_URL + "v1/moods-generic",
                new JSONObject(), new HMSimpleCallback() {
                    @Override public void onSuccess(JSONObject response) { result.set(response); }
                    @Override public void onSuccess(JSONArray response) { result.set(response); }
                    // A failure keeps only the status code. A JSON success would put a JSONObject
                    // or JSONArray here instead, which fails the equality below.
                    @Override public void onFailure(int code, String response) { result.set(code); }
                });
        // await runs the main looper until the reference is set, then clears it.
        assertEquals(401, TestSupport.await(result));
    }
}
