/*
 * Tests ConnectionUtils against the WearableStandIn node registry. A node that advertises
 * CAPABILITY_WATCH_APP must cause one BROADCAST_CAPABILITY_WATCH_CHANGED broadcast, become the
 * main node and receive the workshop-mode message from callWorkshop. A node without that
 * capability, picked up by ConnectionUtils.initialize, must cause one
 * BROADCAST_DEFAULT_WATCH_CHANGED broadcast and leave the main node null, yet still receive remote
 * intents. Both tests count broadcasts with a receiver registered on LocalBroadcastManager before
 * the node connects.
 */
package com.evtevio.happimeter.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtevio.core.utils.WearPath;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.TestSupport;
import com.google.android.gms.wearable.WearableStandIn;
import com.google.android.wearable.intent.RemoteIntent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConnectionUtilsTest extends AppTestCase {

    @Test
    public void reportsAConnectedWatchAndBroadcastsTheChange() {
        TestSupport.resetWear();
        Context context = RuntimeEnvironment.getApplication();
        // An AtomicInteger lets the receiver count broadcasts and the waitFor lambda read the same
        // value.
        AtomicInteger changes = new AtomicInteger();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { changes.incrementAndGet(); }
        }, new IntentFilter(context.getString(R.string.BROADCAST_CAPABILITY_WATCH_CHANGED)));

        WearableStandIn.connectNode("watch1", "Watch", true, ConnectionUtils.CAPABILITY_WATCH_APP);
        TestSupport.waitFor(() -> changes.get() == 1);

        ConnectionUtils connection = ConnectionUtils.getInstance();
        assertTrue(connection.hasWatch());
        // The watch that has the app becomes the main node, so both the main id and the first
        // capability watch are watch1.
        assertEquals("watch1", connection.getMainNodeId());
        assertEquals("watch1", connection.getCapabilityWatches().get(0).getId());

        // callWorkshop is given null; the assertions check only the target node and path of the
        // message it sends.
        connection.callWorkshop(null);
        TestSupport.waitFor(() -> !WearableStandIn.sentMessages.isEmpty());
        assertEquals("watch1", WearableStandIn.sentMessages.get(0).nodeId);
        assertEquals(WearPath.ASSET_WORKSHOP_MODE, WearableStandIn.sentMessages.get(0).path);
    }

    @Test
    public void listsAWatchWithoutTheAppAndOpensIntentsOnIt() {
        TestSupport.resetWear();
        Context context = RuntimeEnvironment.getApplication();
        AtomicInteger changes = new AtomicInteger();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { changes.incrementAndGet(); }
        }, new IntentFilter(context.getString(R.string.BROADCAST_DEFAULT_WATCH_CHANGED)));

        // A watch without the app announces nothing: the lists are refreshed as the next start does.
        WearableStandIn.connectNode("watch2", "Watch", true);
        ConnectionUtils.initialize(context);
        TestSupport.waitFor(() -> changes.get() == 1);

        ConnectionUtils connection = ConnectionUtils.getInstance();
        assertTrue(connection.hasWatch());
        // With only an app-less watch connected, hasWatch is true but there is no main node.
        assertEquals(null, connection.getMainNodeId());
        // The remote intent goes to the default watch, here watch2, the only connected node.
        connection.openRemoteIntentDefault(new Intent(Intent.ACTION_VIEW));
        assertEquals("watch2", RemoteIntent.startedIntents.get(0).nodeId);
    }
}
