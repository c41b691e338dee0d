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

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConnectionUtilsTest extends AppTestCase {

    @After
    public void disconnectWatch() {
        WearableStandIn.disconnectNode("watch1");
    }

    @Test
    public void reportsAConnectedWatchAndBroadcastsTheChange() {
        Context context = RuntimeEnvironment.getApplication();
        AtomicInteger changes = new AtomicInteger();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { changes.incrementAndGet(); }
        }, new IntentFilter(context.getString(R.string.BROADCAST_CAPABILITY_WATCH_CHANGED)));

        WearableStandIn.connectNode("watch1", "Watch", true, ConnectionUtils.CAPABILITY_WATCH_APP);
        TestSupport.waitFor(() -> changes.get() == 1);

        ConnectionUtils connection = ConnectionUtils.getInstance();
        assertTrue(connection.hasWatch());
        assertEquals("watch1", connection.getMainNodeId());
        assertEquals("watch1", connection.getCapabilityWatches().get(0).getId());

        connection.callWorkshop(null);
        TestSupport.waitFor(() -> !WearableStandIn.sentMessages.isEmpty());
        assertEquals("watch1", WearableStandIn.sentMessages.get(0).nodeId);
        assertEquals(WearPath.ASSET_WORKSHOP_MODE, WearableStandIn.sentMessages.get(0).path);
    }
}
