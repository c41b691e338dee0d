package com.evtevio.happimeter;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import backend.BackendServer;

/**
 * Starts the backend replacement on 127.0.0.1 before any test, outside Robolectric, and points the
 * app at it (HMConnection reads hm.base_url, PlacesUtils hm.geocode_url, when first loaded).
 */
public class BackendListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        if (System.getProperty("hm.base_url") == null) {
            String url = BackendServer.start(0).getBaseUrl();
            System.setProperty("hm.base_url", url);
            System.setProperty("hm.geocode_url", url);
        }
    }
}
