/*
 * Checks, under Robolectric, that ConnectionStateMonitor registers one network callback however
 * often it is enabled. When a network becomes available, it must start SendSensorDataService for a
 * stored sensor batch and send Controller.OK_NETWORK to a handler added through a
 * SmartwatchController. The test then runs that service itself and checks that the batch is
 * published. Finally it checks that losing the network delivers Controller.NO_NETWORK.
 */
package com.evtevio.happimeter.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.evtevio.core.api.models.MeModel;
import com.evtevio.core.api.models.SensorItemMeasurementModel;
import com.evtevio.core.api.models.SensorMeasurementModel;
import com.evtevio.core.services.SendSensorDataService;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.TestSupport;
import com.evtevio.happimeter.controllers.Controller;
import com.evtevio.happimeter.controllers.SmartwatchController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import br.ixtevan.reflectiondatabase.queries.Select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectionStateMonitorTest extends AppTestCase {

    @Test
    public void uploadsWaitingSensorBatchesAndTellsControllersWhenTheNetworkReturns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The signed-up user's id is the owner the sensor batch is built for.
        MeModel me = TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Removing the shadow's default networks means that the only network the monitor can see
        // is the one the test adds later.
        connectivity.clearAllNetworks();

        // One heart-rate batch with a single item is stored before any network exists; it is the
        // data the upload must later publish.
        SensorMeasurementModel batch = SensorMeasurementModel.build(me.id, "watch1");
        SensorItemMeasurementModel item = new SensorItemMeasurementModel();
        item.Type = "HeartRate";
        item.NumberOfMeasures = 12;
        item.Average = 71.5;
        batch.add(item);
        batch.insert();

        // Collects the what code of each message the handler receives. List.add returns true,
        // which the Handler.Callback returns to mark the message as handled.
        List<Integer> told = new ArrayList<>();
        new SmartwatchController(app).addHandler(new Handler(Looper.getMainLooper(), message -> told.add(message.what)));

        // The monitor as a fresh process enables it; enabling again registers nothing more.
        Field instance = ConnectionStateMonitor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static instance field to null drops any monitor left by an earlier test in
        // the same JVM, so the first enable below behaves as a first start.
        instance.set(null, null);
        ConnectionStateMonitor.enable(app);
        ConnectionStateMonitor.enable(app);
        assertEquals(1, connectivity.getNetworkCallbacks().size());
        // The test calls this registered callback's methods itself, in place of the system
        // reporting network changes.
        ConnectivityManager.NetworkCallback monitor = connectivity.getNetworkCallbacks().iterator().next();

        Network network = ShadowNetwork.newInstance(1);
        // The connected Wi-Fi network is added to the shadow before onAvailable, so a monitor that
        // queries the connectivity manager inside the callback finds it connected.
        connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        monitor.onAvailable(network);
        TestSupport.waitFor(() -> told.contains(Controller.OK_NETWORK));

        // Robolectric records started services instead of running them, so the next recorded start
        // must be the sensor upload.
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(SendSensorDataService.class.getName(), upload.getComponent().getClassName());
        // The upload runs here with the recorded intent, because Robolectric never runs it on its
        // own.
        Robolectric.buildIntentService(SendSensorDataService.class, upload).create().startCommand(0, 1);
        assertTrue(Select.from(SensorMeasurementModel.class).execute().get(0).published);

        // The network is cleared before onLost, so the shadow no longer holds it when the callback
        // runs.
        connectivity.clearAllNetworks();
        monitor.onLost(network);
        TestSupport.waitFor(() -> told.contains(Controller.NO_NETWORK));
    }
}
