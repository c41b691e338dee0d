/*
 * Checks SmartwatchConfigActivity through its connection states in one run. With no watch it shows
 * the no-connection view with its button hidden; with a watch lacking the app, that button sends a
 * market details intent for the app's package to the watch; with a watch that has the app it shows
 * the connected view, the last sync time and incapable_card, and the update action targets that
 * watch. Finally the workshop switch must message /workshopmode to the watch and follow the
 * watch's reply.
 */
package com.evtevio.happimeter.activities;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.TestSupport;
import com.evtevio.happimeter.utils.ConnectionUtils;
import com.evtevio.happimeter.utils.PreferenceData;
import com.google.android.gms.wearable.WearableStandIn;
import com.google.android.wearable.intent.RemoteIntent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SmartwatchConfigActivityTest extends AppTestCase {

    @Test
    public void showsTheWatchInstallsTheAppAndSwitchesWorkshop() throws Exception {
        TestSupport.resetWear();
        // Stored before the activity starts so the connected view has a sync time to show and the
        // workshop switch starts unchecked.
        PreferenceData.setLastWatchSensorTimestamp("2026-01-02 03:04:05.000");
        PreferenceData.updateDeviceWorkshopMode("watch", false);
        SmartwatchConfigActivity activity = Robolectric.buildActivity(SmartwatchConfigActivity.class).setup().get();
        // No node is connected yet, so the install button stays hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_connection_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_connection_button).getVisibility());

        WearableStandIn.connectNode("plain", "Plain watch", true);
        // Re-initialized after the node connects so the open activity learns of it.
        ConnectionUtils.initialize(RuntimeEnvironment.getApplication());
        TestSupport.settle();
        activity.findViewById(R.id.no_connection_button).performClick();
        assertEquals("plain", RemoteIntent.startedIntents.get(0).nodeId);
        assertEquals("market://details?id=com.evtevio.happimeter", RemoteIntent.startedIntents.get(0).intent.getDataString());

        WearableStandIn.connectNode("watch", "Watch", true, ConnectionUtils.CAPABILITY_WATCH_APP);
        TestSupport.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connected_view).getVisibility());
        assertEquals("Connected with Watch", ((TextView) activity.findViewById(R.id.connection_status_text)).getText().toString());
        // Only some digit is required after the prefix, not a particular format of the stored
        // timestamp.
        assertTrue(((TextView) activity.findViewById(R.id.sensor_watch_sync)).getText().toString().matches("Last watch sync: .*\\d.*"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.incapable_card).getVisibility());
        // Called directly with a null view; the update intent goes to the capable watch as the
        // second remote intent.
        activity.updateButtonPressed(null);
        assertEquals("watch", RemoteIntent.startedIntents.get(1).nodeId);

        Switch workshop = activity.findViewById(R.id.workshop_switch);
        // The click checks the switch at once and messages the watch; the watch's reply of false
        // then unchecks it, so the switch ends up following the watch.
        workshop.performClick();
        assertTrue(workshop.isChecked());
        assertEquals("/workshopmode", WearableStandIn.sentMessages.get(0).path);
        assertEquals("watch", WearableStandIn.sentMessages.get(0).nodeId);
        TestSupport.putFromWatch("watch", "/workshopmode", new JSONObject().put("workshopmode", false).put("from", "watch"));
        assertFalse(workshop.isChecked());
    }
}
